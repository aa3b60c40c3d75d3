/*
 * Calls action on each direct child in index order; grandchildren are not visited.
 */
package io.channel.plugin.android.extension

import android.view.View
import android.view.ViewGroup

fun ViewGroup.loopChild(action: (View) -> Unit) {
    for (index in 0 until childCount) {
        action(getChildAt(index))
    }
}
