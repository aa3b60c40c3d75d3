/*
 * A LinearLayout base with JvmOverloads constructors and getThemedColor, which reads a colour
 * resource id from styled attributes and wraps it as a ColorSpec.
 */
package io.channel.plugin.android.view.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import io.channel.plugin.android.model.color.ColorSpec

open class ChLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The colour resource that [attrs] give at [index] of [styleable], else [default].
     */
    fun getThemedColor(
        view: View,
        attrs: AttributeSet?,
        styleable: IntArray,
        index: Int,
        default: ColorSpec,
    ): ColorSpec {
        val array = view.context.obtainStyledAttributes(attrs, styleable)
        try {
            // 0 means the attribute is absent or is not a resource, so the caller's default is
            // returned.
            val resId = array.getResourceId(index, 0)
            return if (resId != 0) ColorSpec.Semantic(resId) else default
        } finally {
            // recycle runs in finally, after the return value is computed, so the TypedArray goes
            // back on every path.
            array.recycle()
        }
    }
}
