/*
 * A colour described by its source and resolved to an ARGB int only when getColor gets a Context;
 * Semantic, as a data class, compares by resource id.
 */
package io.channel.plugin.android.model.color

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes

sealed class ColorSpec {

    @ColorInt
    abstract fun getColor(context: Context): Int

    /** A colour resource, resolved with the context's theme. */
    data class Semantic(@ColorRes val resId: Int) : ColorSpec() {
        override fun getColor(context: Context): Int = context.getColor(resId)
    }
}
