/*
 * Parses a text block into a Result that holds the SpannableStringBuilder from Html.fromHtml in
 * legacy mode, where tags become spans and entities become characters. Result.hasOnlyEmoji then
 * scans that visible text code point by code point.
 */
package com.dordavel.channel.plugin.android.util.message;

import android.text.Html;
import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordavel.channel.plugin.android.model.rest.Marketing;

/**
 * Reads the inline markup of a text block: simple HTML (bold, italic, links, entities), with its
 * line breaks kept.
 *
 * <p>The options, chat, campaign and message only serve variable substitution, which this code
 * always turns off, so the markup alone decides the result.
 */
public class MessageParser {

  /**
   * Delegates with no campaign and no message id.
   */
  public MessageParser(@NonNull MessageParseOptions options, @Nullable String chatId) {
    this(options, chatId, null, null);
  }

  public MessageParser(
    @NonNull MessageParseOptions options,
    @Nullable String chatId,
    @Nullable Marketing marketing,
    @Nullable String messageId
  ) {
  }

  @NonNull
  public Result parse(@Nullable String text) {
    // Null gives an empty builder, so callers need no null check; hasOnlyEmoji on it is false.
    if (text == null) {
      return new Result(new SpannableStringBuilder());
    }
    // Html collapses raw line breaks into spaces, so they become <br> first.
    return new Result(new SpannableStringBuilder(
      Html.fromHtml(text.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY)
    ));
  }

  /**
   * The getter returns the held builder itself, not a copy, so spans a caller adds stay in this
   * Result.
   */
  public static class Result {

    private final SpannableStringBuilder plainTextBuilder;

    Result(@NonNull SpannableStringBuilder plainTextBuilder) {
      this.plainTextBuilder = plainTextBuilder;
    }

    @NonNull
    public SpannableStringBuilder getPlainTextBuilder() {
      return plainTextBuilder;
    }

    /**
     * True when the text, trimmed, is not empty and holds emoji alone (white space between them
     * allowed).
     */
    public boolean hasOnlyEmoji() {
      // Trimming first drops the outer white space, so U+1F600 with spaces around it still counts;
      // an empty or all-space text skips the loop and returns false.
      final String text = plainTextBuilder.toString().trim();
      boolean hasPictograph = false;
      // It steps by whole code points, so a surrogate pair such as U+1F600 is read once as one
      // value and not as two halves.
      for (int i = 0; i < text.length(); ) {
        final int codePoint = text.codePointAt(i);
        i += Character.charCount(codePoint);
        // Any pictograph sets the flag. Joiners and white space pass but never set it, so a lone
        // U+200D gives false.
        if (isPictograph(codePoint)) {
          hasPictograph = true;
        } else if (!isEmojiJoiner(codePoint) && !Character.isWhitespace(codePoint)) {
          return false;
        }
      }
      // True only when at least one pictograph was seen and nothing else failed.
      return hasPictograph;
    }

    /**
     * Range and single-value tests; for example 0x1F600 falls in 0x1F000 to 0x1FAFF and 0x2705 in
     * 0x2600 to 0x27BF, while 0x41 matches none.
     */
    private static boolean isPictograph(int codePoint) {
      return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
        || (codePoint >= 0x2600 && codePoint <= 0x27BF)
        || (codePoint >= 0x2300 && codePoint <= 0x23FF)
        || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
        || codePoint == 0x00A9 || codePoint == 0x00AE || codePoint == 0x203C || codePoint == 0x2049
        || codePoint == 0x2122 || codePoint == 0x2139 || codePoint == 0x3030 || codePoint == 0x303D;
    }

    /** Zero width joiner, variation selectors, keycap and tag characters. */
    private static boolean isEmojiJoiner(int codePoint) {
      return codePoint == 0x200D || codePoint == 0xFE0E || codePoint == 0xFE0F || codePoint == 0x20E3
        || (codePoint >= 0xE0020 && codePoint <= 0xE007F);
    }
  }
}
