package io.channel.plugin.android.model.etc

/**
 * One rendered line of a block: its list level, its bullet marker if any, and its text.
 */
data class BlockLine(
    val level: Int,
    val marker: String?,
    val message: CharSequence,
)
