/*
 * Gson fills type, value and nested blocks from JSON. The @Transient fields are JVM transient, and
 * Gson skips those by default.
 */
package com.dordavel.channel.plugin.android.model.rest

import io.channel.plugin.android.model.etc.BlockLine

/**
 * A message block as the server sends it. The parser fills the fields that the server does not
 * send: the rendered lines, the formatted text and whether it is emoji only.
 */
class Block {
    var type: String? = null
    var value: String? = null
    var blocks: List<Block>? = null

    @Transient
    var lines: List<BlockLine> = emptyList()

    @Transient
    var formattedSpanMessage: CharSequence? = null

    /**
     * The JvmName lets Java call hasOnlyEmoji() instead of getHasOnlyEmoji().
     */
    @Transient
    @get:JvmName("hasOnlyEmoji")
    var hasOnlyEmoji: Boolean = false
}
