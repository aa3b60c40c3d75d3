/*
 * Converts sp to pixels with the user's font scale; toInt truncates, so 10.8 px becomes 10.
 */
package io.channel.plugin.android.util

import android.content.Context
import android.util.TypedValue

object DimenUtils {

    @JvmStatic
    fun spToPx(context: Context, sp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics).toInt()
}
