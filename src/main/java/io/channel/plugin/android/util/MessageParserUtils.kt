/*
 * Turns raw message text, or a list of Blocks, into spannable display text using MessageParser.
 * For blocks, parseBlocks hands each one to BlockLineCollector. The collector walks nested bullet
 * and unknown block trees depth-first with an explicit stack and records a flat list of
 * BlockLines. parseBlock then writes each line into the BlockParseResult as indent, optional
 * marker and message. While doing this, parseTextBlock also writes the parsed span and an emoji
 * flag back onto every text block it visits.
 */
package io.channel.plugin.android.util

import android.text.SpannableStringBuilder
import com.dordavel.channel.plugin.android.model.etc.BlockParseResult
import com.dordavel.channel.plugin.android.model.rest.Block
import com.dordavel.channel.plugin.android.model.rest.Marketing
import com.dordavel.channel.plugin.android.util.message.MessageParseOptions
import com.dordavel.channel.plugin.android.util.message.MessageParser
import io.channel.plugin.android.model.etc.BlockLine

internal object MessageParserUtils {

    @JvmOverloads
    @JvmStatic
    fun parseText(
        parseText: String?,
        chatId: String? = null,
        options: MessageParseOptions = getDefaultParseOption(),
    ): SpannableStringBuilder {
        // A null input skips parsing and yields an empty builder rather than null.
        val plainText = parseText?.let { contentValue ->
            MessageParser(options, chatId).parse(contentValue).plainTextBuilder
        }

        return plainText ?: SpannableStringBuilder()
    }

    @JvmOverloads
    @JvmStatic
    fun parseBlocks(
        blocks: List<Block>?,
        marketing: Marketing? = null,
        chatId: String? = null,
        messageId: String? = null,
        options: MessageParseOptions = getDefaultParseOption(),
    ): BlockParseResult {
        return BlockParseResult().apply {
            blocks?.forEach { block ->
                parseBlock(this, options, marketing, block, chatId, messageId)
            }
        }
    }

    private fun parseBlock(
        blockParseResult: BlockParseResult,
        options: MessageParseOptions,
        marketing: Marketing?,
        block: Block?,
        chatId: String?,
        messageId: String?,
    ) {
        // Blocks without a type are skipped entirely, and their lines field is left untouched.
        if (block?.type == null) return

        val lines = mutableListOf<BlockLine>()
        // The list is attached before collection, so any lines gathered before an exception are
        // kept both on the block and in the output, since runCatching swallows the error.
        block.lines = lines

        runCatching {
            BlockLineCollector(lines) { textBlock ->
                parseTextBlock(options, marketing, textBlock, chatId, messageId)
            }.collect(block)
        }

        // Each line becomes the indent for its level, then the marker if present, then the message
        // and a line break.
        lines.forEach { line ->
            blockParseResult.append(BlockListUtils.plainTextIndent(line.level))
            line.marker?.let { blockParseResult.append(it) }
            blockParseResult.appendLine(line.message)
        }
    }

    private class BlockLineCollector(
        private val lines: MutableList<BlockLine>,
        private val parseText: (Block) -> CharSequence?,
    ) {
        /**
         * Used as a stack. Each entry remembers how far iteration through one parent's children
         * has got.
         */
        private val containers = ArrayDeque<Container>()

        fun collect(block: Block) {
            when (block.type) {
                "bullets" -> enterList(block, level = 0)
                "text" -> addTextLine(block, level = 0, marker = null)
                "code" -> addCodeLine(block)
                else -> enterUnsupported(block, level = 0)
            }
            // Walk nested blocks iteratively, using the deque as an explicit stack
            while (containers.isNotEmpty()) {
                // Only the top container advances, so a nested list is fully emitted before its
                // parent's later siblings. Example: bullets[text A, bullets[text B], text C]
                // yields A, then B one level deeper, then C.
                val container = containers.last()
                if (!container.children.hasNext()) {
                    containers.removeLast()
                    continue
                }
                visitChild(container, container.children.next())
            }
        }

        private fun visitChild(container: Container, child: Block?) {
            // Null children and children that BlockListUtils rejects are dropped without producing
            // a line.
            if (child == null || !BlockListUtils.isAllowedListChild(child)) return

            when (child.type) {
                "bullets" -> {
                    // Only a list parent deepens the level. Bullets nested in an unsupported
                    // wrapper stay at the wrapper's level.
                    val childLevel = if (container.isList) {
                        BlockListUtils.nextLevel(container.level)
                    } else {
                        container.level
                    }
                    enterList(child, childLevel)
                }
                "text" -> {
                    // Text directly inside a list gets the bullet marker for that list's level.
                    // Text inside an unsupported wrapper gets none.
                    val marker = if (container.isList) {
                        BlockListUtils.bulletMarker(container.level)
                    } else {
                        null
                    }
                    addTextLine(child, container.level, marker)
                }
                else -> enterUnsupported(child, container.level)
            }
        }

        private fun enterList(block: Block, level: Int) {
            // Lists that BlockListUtils considers empty push nothing and so produce no lines.
            if (BlockListUtils.isEmptyList(block)) return

            val children = block.blocks.orEmpty()
            containers.addLast(
                Container(
                    children = children.iterator(),
                    level = level,
                    isList = true
                )
            )
        }

        private fun enterUnsupported(block: Block, level: Int) {
            val children = block.blocks
            // A childless unknown block is rendered as plain text itself. One with children is
            // transparent, and its children inherit its level.
            if (children.isNullOrEmpty()) {
                addTextLine(block, level, marker = null)
            } else {
                containers.addLast(
                    Container(
                        children = children.iterator(),
                        level = level,
                        isList = false
                    )
                )
            }
        }

        private fun addTextLine(block: Block, level: Int, marker: String?) {
            // A null result, such as a block without a value, adds no line.
            parseText(block)?.let { message ->
                lines.add(
                    BlockLine(
                        level = level,
                        marker = marker,
                        message = message,
                    )
                )
            }
        }

        /**
         * Code is only recognised at the top level. Its value is copied verbatim without markup
         * parsing, and a null value adds no line.
         */
        private fun addCodeLine(block: Block) {
            val code = SpannableStringBuilder(block.value ?: return).apply {
                block.formattedSpanMessage = this
                block.hasOnlyEmoji = false
            }

            lines.add(
                BlockLine(
                    level = 0,
                    marker = null,
                    message = code,
                )
            )
        }

        private class Container(
            val children: Iterator<Block>,
            val level: Int,
            val isList: Boolean,
        )
    }

    private fun parseTextBlock(
        options: MessageParseOptions,
        marketing: Marketing?,
        block: Block,
        chatId: String?,
        messageId: String?,
    ): CharSequence? {
        // Returning null here makes addTextLine skip the block.
        if (block.value == null) return null

        val parsed = parseTextBlockValue(options, marketing, block, chatId, messageId)
        if (parsed != null) {
            block.formattedSpanMessage = parsed.plainTextBuilder
            block.hasOnlyEmoji = parsed.hasOnlyEmoji()
            return parsed.plainTextBuilder
        }

        // If parsing failed, the raw value is shown unformatted and the block is marked as not
        // emoji-only.
        return SpannableStringBuilder(block.value).also { fallback ->
            block.formattedSpanMessage = fallback
            block.hasOnlyEmoji = false
        }
    }

    private fun parseTextBlockValue(
        options: MessageParseOptions,
        marketing: Marketing?,
        block: Block,
        chatId: String?,
        messageId: String?,
    ) = runCatching {
        MessageParser(
            options,
            chatId,
            marketing,
            messageId
        ).parse(block.value)
    }.getOrNull()

    /**
     * Default options turn variable handling off.
     */
    private fun getDefaultParseOption() = MessageParseOptions.MessageParseOptionsBuilder.create()
        .withEnableVariable(false)
        .build()
}
