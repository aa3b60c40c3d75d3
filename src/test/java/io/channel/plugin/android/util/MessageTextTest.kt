/*
 * Checks how message blocks become text: Gson decodes JSON into Block objects,
 * MessageParserUtils.parseBlocks returns their plain text and stores lines on each block, and
 * TextMessageView renders them. The textViews and renderedLines helpers walk the view tree the
 * tests depend on: a container whose children are TextBlockViews, each with a marker TextView at
 * index 0 and the text at index 1. indent converts nesting levels to pixels so the expected
 * padding matches the device density. The tests cover HTML parsing, nested and unsupported blocks,
 * emoji sizing, layout attributes and the plain mode.
 */
package io.channel.plugin.android.util

import android.app.Activity
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.dordavel.channel.plugin.android.R
import com.dordavel.channel.plugin.android.model.rest.Block
import com.dordavel.channel.plugin.android.util.Utils
import com.dordavel.channel.plugin.android.view.layout.message.TextBlockView
import com.dordavel.channel.plugin.android.view.layout.message.TextMessageView
import com.google.gson.Gson
import io.channel.plugin.android.extension.toSinglePlainText
import io.channel.plugin.android.model.color.ColorSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageTextTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Fields missing from the JSON keep Gson's defaults, which is how blocks without a type or
     * value are built for the tests.
     */
    private fun blocks(json: String): List<Block> = Gson().fromJson(json, Array<Block>::class.java).toList()

    private val message = """[
        {"type": "text", "value": "Hi <b>there</b>, see <a href=\"https://example.com\">this</a> &amp; more"},
        {"type": "code", "value": "val x = <b>1</b>"},
        {"type": "bullets", "blocks": [
            {"type": "text", "value": "one"},
            {"type": "bullets", "blocks": [{"type": "text", "value": "one.a"}]},
            {"type": "text", "value": "two"}
        ]}
    ]"""

    /** The text views of each TextBlockView in a TextMessageView. */
    private fun textViews(view: TextMessageView): List<TextView> {
        // The casts throw ClassCastException if the view's child layout changes, which makes these
        // tests fail loudly rather than read the wrong views.
        val container = view.getChildAt(0) as android.view.ViewGroup
        return (0 until container.childCount).map { (container.getChildAt(it) as TextBlockView).getChildAt(1) as TextView }
    }

    /** The lines of a TextMessageView, as (marker, text, indent in px) each. */
    private fun renderedLines(view: TextMessageView): List<Triple<CharSequence?, CharSequence, Int>> =
        textViews(view).map { text ->
            val line = text.parent as TextBlockView
            val marker = line.getChildAt(0) as TextView
            // An invisible marker counts as null, and the indent is read from the line's start
            // padding.
            Triple(marker.text.takeIf { marker.visibility == View.VISIBLE }, text.text, line.paddingStart)
        }

    /**
     * 16 dp per level: level 2 gives dpToPx(32f) as whole pixels.
     */
    private fun indent(level: Int) = Utils.dpToPx(activity, 16f * level).toInt()

    @Test
    fun parsedBlocksRenderOneViewPerLineWithMarkerAndIndent() {
        val blocks = blocks(message)
        val result = MessageParserUtils.parseBlocks(blocks)

        // In text blocks, tags are stripped and &amp; is decoded; the code block keeps its tags
        // verbatim. Top-level bullets get "• ", the next level gets two spaces and "◦ ", and every
        // line ends in a newline.
        assertEquals(
            "Hi there, see this & more\nval x = <b>1</b>\n• one\n  ◦ one.a\n• two\n",
            result.plainText,
        )

        val view = TextMessageView(activity)
        // Set before setBlocks; the last assertion checks that the colour reached the first line's
        // TextView.
        view.setTextLinkColor(ColorSpec.Semantic(android.R.color.holo_blue_dark))
        view.setBlocks(blocks)

        val lines = renderedLines(view)
        assertEquals(
            listOf(
                Triple(null, "Hi there, see this & more", 0),
                Triple(null, "val x = <b>1</b>", 0),
                Triple("• ", "one", 0),
                Triple("◦ ", "one.a", indent(1)),
                Triple("• ", "two", 0),
            ),
            lines.map { (marker, text, indent) -> Triple(marker?.toString(), text.toString(), indent) },
        )
        // single() fails if the link span is missing or duplicated.
        val link = (lines[0].second as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java).single() }
        assertEquals("https://example.com", link.url)
        assertEquals(activity.getColor(android.R.color.holo_blue_dark), textViews(view)[0].linkTextColors.defaultColor)
    }

    @Test
    fun singlePlainTextJoinsTheParsedLines() {
        val blocks = blocks(message)
        MessageParserUtils.parseBlocks(blocks)

        // The same lines as plainText but without the final newline, and the trailing null element
        // adds nothing.
        assertEquals(
            "Hi there, see this & more\nval x = <b>1</b>\n• one\n  ◦ one.a\n• two",
            (blocks + null).toSinglePlainText(),
        )
    }

    @Test
    fun parseTextReadsSimpleHtmlAndKeepsLineBreaks() {
        val text = MessageParserUtils.parseText("<i>so</i> &lt;fine&gt;\nnext")

        // Entities are decoded and the newline is kept as a line break; the <i> tag gives the one
        // StyleSpan.
        assertEquals("so <fine>\nnext", text.toString())
        assertEquals(1, text.getSpans(0, text.length, StyleSpan::class.java).size)
        assertEquals("", MessageParserUtils.parseText(null).toString())
    }

    @Test
    fun unsupportedAndIncompleteBlocksFollowTheirRules() {
        val blocks = blocks(
            """[
            {"type": "card", "value": "card alone"},
            {"type": "card", "value": "hidden", "blocks": [
                {"type": "text", "value": "inside"},
                {"type": "bullets", "blocks": [{"type": "text", "value": "bullet in card"}]},
                {"type": "code", "value": "<b>nested code</b>"}
            ]},
            {"type": "bullets", "blocks": [
                {"value": "no type"},
                {"type": "text"},
                {"type": "bullets", "blocks": []},
                {"type": "text", "value": "kept"}
            ]},
            {"value": "typeless top block"},
            {"type": "code"}
        ]"""
        )

        val result = MessageParserUtils.parseBlocks(blocks)

        // A card with no children shows its value. A card with children shows only the children,
        // drops its own value, and strips the tags of nested code, unlike top-level code. Bullet
        // items without a type or value, and empty bullets, are dropped, so only "kept" remains.
        assertEquals(
            "card alone\ninside\n• bullet in card\nnested code\n• kept\n",
            result.plainText,
        )
        // The typeless top block and the code block without a value get no lines at all.
        assertTrue(blocks[3].lines.isEmpty())
        assertTrue(blocks[4].lines.isEmpty())
    }

    @Test
    fun bigTextOnlyForASingleEmojiTextBlock() {
        val view = TextMessageView(activity)
        fun renderedTextSize(json: String): Float {
            val blocks = blocks(json)
            MessageParserUtils.parseBlocks(blocks)
            view.setBlocks(blocks)
            return textViews(view)[0].textSize
        }

        // Only a message of exactly one text block holding nothing but emoji and spaces is drawn
        // large (54 px). Added words or a second block keep the normal 15 px.
        assertEquals(54f, renderedTextSize("""[{"type": "text", "value": " 😀 👍🏽 "}]"""))
        assertEquals(15f, renderedTextSize("""[{"type": "text", "value": "ok 😀"}]"""))
        assertEquals(15f, renderedTextSize("""[{"type": "text", "value": "😀"}, {"type": "text", "value": "😀"}]"""))
    }

    @Test
    fun layoutAttributesSetModeColoursAndNewLineMerging() {
        // singleView puts every line into one TextView. maxNewLines 1 collapses the run of four
        // newlines to one and drops the trailing ones, so "a\n\n\n\nb\n\n" becomes "a\nb".
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.ch_tmv_renderMode, "singleView")
            .addAttribute(R.attr.ch_tmv_maxNewLines, "1")
            .addAttribute(R.attr.ch_tmv_textColor, "@android:color/holo_red_dark")
            .addAttribute(R.attr.ch_tmv_textSize, "20px")
            .build()
        val view = TextMessageView(activity, attrs)
        val blocks = blocks(
            """[
            {"type": "text", "value": "a\n\n\n\nb\n\n"},
            {"type": "bullets", "blocks": [{"type": "bullets", "blocks": [{"type": "text", "value": "deep"}]}]}
        ]"""
        )
        MessageParserUtils.parseBlocks(blocks)

        view.setBlocks(blocks)

        val lines = renderedLines(view)
        assertEquals(1, lines.size)
        val text = lines[0].second as Spanned
        assertEquals("a\nb\n◦ deep", text.toString())
        assertEquals(2, text.getSpans(0, text.length, RelativeSizeSpan::class.java).size)
        val margin = text.getSpans(0, text.length, LeadingMarginSpan.Standard::class.java).single()
        // In single-view mode, the nested bullet's indent comes from a LeadingMarginSpan over just
        // its line, not from padding.
        assertEquals(indent(1), margin.getLeadingMargin(true))
        assertEquals("◦ deep", text.subSequence(text.getSpanStart(margin), text.getSpanEnd(margin)).toString())
        val textView = textViews(view).single()
        assertEquals(activity.getColor(android.R.color.holo_red_dark), textView.currentTextColor)
        // "20px" is taken as pixels, so textSize reads back 20.
        assertEquals(20f, textView.textSize)
    }

    @Test
    fun plainModeDropsSpansAndSetTextSplitsStrings() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.ch_tmv_renderMode, "plain")
            .addAttribute(R.attr.ch_tmv_text, "first\nsecond")
            .build()
        val view = TextMessageView(activity, attrs)

        // Text given through the layout attribute is split at each newline into one line per view.
        assertEquals(listOf("first", "second"), renderedLines(view).map { it.second.toString() })

        val blocks = blocks("""[{"type": "text", "value": "<b>bold</b>"}]""")
        MessageParserUtils.parseBlocks(blocks)
        view.setBlocks(blocks)

        val text = renderedLines(view).single().second
        assertEquals("bold", text.toString())
        // Passes whether the text is not Spanned at all or is Spanned with no spans.
        assertFalse(text is Spanned && text.getSpans(0, text.length, Any::class.java).isNotEmpty())
    }

    @Test
    fun maxLinesReachesLinesAlreadyRendered() {
        val view = TextMessageView(activity)
        view.setText("one\ntwo")

        view.setMaxLines(1)

        // setMaxLines reaches views rendered before the call, and each line gets the limit of 1.
        assertEquals(listOf(1, 1), textViews(view).map { it.maxLines })
        assertFalse(view.hasEllipsizeText())
    }
}
