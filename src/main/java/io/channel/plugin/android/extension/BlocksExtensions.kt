/*
 * Joins all lines of the non-null blocks into one string, each prefixed by a level-based indent
 * and optional marker.
 */
@file:JvmName("BlocksExtensions")

package io.channel.plugin.android.extension

import com.dordavel.channel.plugin.android.model.rest.Block
import io.channel.plugin.android.model.etc.BlockLine
import io.channel.plugin.android.util.BlockListUtils

fun List<Block?>.toSinglePlainText(): String {
    val builder = StringBuilder()

    forEach { block ->
        block?.lines?.forEach { line: BlockLine ->
            if (builder.isNotEmpty()) {
                builder.append('\n')
            }
            builder.append(BlockListUtils.plainTextIndent(line.level))
            line.marker?.let { builder.append(it) }
            builder.append(line.message)
        }
    }

    return builder.toString()
}
