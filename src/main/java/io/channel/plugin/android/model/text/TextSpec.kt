/*
 * Either a translation key or literal text; Plain allows null text.
 */
package io.channel.plugin.android.model.text

/**
 * A text to show: a key to translate, or text as it is.
 */
sealed class TextSpec {
    data class Translate(val key: String) : TextSpec()

    data class Plain(val text: String?) : TextSpec()
}
