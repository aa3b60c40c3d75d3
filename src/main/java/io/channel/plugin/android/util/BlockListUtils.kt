/*
 * bulletMarker cycles through three markers by level, so level 3 reuses the first. Negative levels
 * count as 0 for both the indent and the marker.
 */
package io.channel.plugin.android.util

import com.dordavel.channel.plugin.android.model.rest.Block

object BlockListUtils {
    private const val INDENT = "  "
    private val bulletMarkers = arrayOf("• ", "◦ ", "▪ ")

    /**
     * Two spaces per level: level 2 gives four spaces.
     */
    fun plainTextIndent(level: Int): String = INDENT.repeat(level.coerceAtLeast(0))

    fun bulletMarker(level: Int): String = bulletMarkers[level.coerceAtLeast(0) % bulletMarkers.size]

    fun nextLevel(level: Int): Int = level + 1

    fun isEmptyList(block: Block): Boolean = block.blocks.isNullOrEmpty()

    fun isAllowedListChild(child: Block): Boolean = child.type != null
}
