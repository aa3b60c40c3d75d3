/*
 * Renders message text as a vertical stack of TextBlockView children inside one inner
 * ChLinearLayout, which the content setters clear and the style setters walk. setBlocks picks a
 * path by renderMode. The normal path adds one child per BlockLine, with its own marker and indent
 * level. The single and plain paths join all lines into one spanned string, optionally squeeze
 * runs of newlines, and add it as one child. setText skips blocks and splits plain strings on
 * newlines. Sizes, colors, line limits and mode are read from XML attributes and copied into each
 * child as it is built, so the maxLines and color setters also push new values into existing
 * children.
 */
package com.dordavel.channel.plugin.android.view.layout.message;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.model.rest.Block;
import com.dordavel.channel.plugin.android.util.Initializer;
import com.dordavel.channel.plugin.android.util.Utils;
import com.annimon.stream.Stream;

import io.channel.plugin.android.extension.ViewExtensionsKt;
import io.channel.plugin.android.model.color.ColorSpec;
import io.channel.plugin.android.model.etc.BlockLine;
import io.channel.plugin.android.util.DimenUtils;
import io.channel.plugin.android.view.base.ChLinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

/**
 * 메시지 Text 렌더러.
 *
 * <p><b>renderNormal()</b>
 * - Block 단위로 렌더링
 * - {@link Block#getLines()}의 각 line 을 개별 TextBlockView로 나눔. line 단위로 marker, 들여쓰기 등을 지원하기 위함
 *
 * <p><b>renderSingle()</b>
 * - MODE_SINGLE_VIEW, MODE_PLAIN 에서 사용함
 * - 여러 {@link Block} 객체의 line 을 leading margin 을 적용해서 붙인 이후 하나의 TextBlockView 로 렌더링
 * - MODE_PLAIN 이면 plain text 로 렌더링
 */
public class TextMessageView extends ChLinearLayout {

  /**
   * Negative sentinel: renderSingle only compacts newlines when maxNewLines is zero or more, so -1
   * leaves them untouched.
   */
  private static final int MAX_NEW_LINE_IGNORE = -1;
  private static final int MODE_NORMAL = 0;
  private static final int MODE_SINGLE_VIEW = 1;
  private static final int MODE_PLAIN = 2;

  private int renderMode = MODE_NORMAL;
  private int maxLines = Integer.MAX_VALUE;
  private int maxNewLines = MAX_NEW_LINE_IGNORE;
  /**
   * Defaults are in sp; init replaces both sizes with pixel values only when XML attributes are
   * given, converting these defaults from sp when an attribute is absent.
   */
  private int textSize = 15;
  private int bigTextSize = 54;
  private int lineSpacingExtra = 2;
  private ColorSpec textColor = new ColorSpec.Semantic(R.color.ch_txt_black_darkest);
  private ColorSpec textLinkColor = new ColorSpec.Semantic(R.color.ch_txt_black_darkest);
  private ChLinearLayout linearLayout;

  public TextMessageView(Context context) {
    super(context);
    init(context, null);
  }

  public TextMessageView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public TextMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  @Initializer private void init(Context context, @Nullable AttributeSet attrs) {
    setOrientation(VERTICAL);

    linearLayout = new ChLinearLayout(context);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    // Clears anything already attached so the inner layout is the only direct child; all rendering
    // goes into it.
    removeAllViews();
    addView(linearLayout, new LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ));

    if (attrs != null) {
      final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextMessageView, 0, 0);

      try {
        textColor = getThemedColor(this, attrs, R.styleable.TextMessageView, R.styleable.TextMessageView_ch_tmv_textColor, textColor);
        textLinkColor = getThemedColor(this, attrs, R.styleable.TextMessageView, R.styleable.TextMessageView_ch_tmv_textLinkColor, textLinkColor);
        textSize = array.getDimensionPixelSize(R.styleable.TextMessageView_ch_tmv_textSize, DimenUtils.spToPx(context, textSize));
        bigTextSize = array.getDimensionPixelSize(R.styleable.TextMessageView_ch_tmv_bigTextSize, DimenUtils.spToPx(context, bigTextSize));
        // Unlike the text sizes, the line-spacing default is used as a pixel count without
        // conversion.
        lineSpacingExtra = array.getDimensionPixelSize(R.styleable.TextMessageView_ch_tmv_lineSpacingExtra, lineSpacingExtra);
        renderMode = array.getInt(R.styleable.TextMessageView_ch_tmv_renderMode, renderMode);
        maxLines = array.getInt(R.styleable.TextMessageView_ch_tmv_maxLines, maxLines);
        maxNewLines = array.getInt(R.styleable.TextMessageView_ch_tmv_maxNewLines, maxNewLines);
        // The text attribute is read last so the blocks that setText creates pick up the colors,
        // sizes, mode and limits read above.
        final String text = array.getString(R.styleable.TextMessageView_ch_tmv_text);

        if (text != null) {
          setText(text);
        }
      } finally {
        // Recycling in finally returns the TypedArray even if reading an attribute or setText
        // throws.
        array.recycle();
      }
    }
  }

  /**
   * Stores the limit for children built later and applies it to the TextBlockView children already
   * present.
   */
  public void setMaxLines(int maxLines) {
    this.maxLines = maxLines;
    ViewExtensionsKt.loopChild(linearLayout, view -> {
      if (view instanceof TextBlockView) {
        ((TextBlockView) view).setMaxLines(maxLines);
      }
      return Unit.INSTANCE;
    });
  }

  /**
   * Only stores the value; it takes effect on the next setBlocks call in single or plain mode, not
   * on current content.
   */
  public void setMaxNewLines(int maxNewLines) {
    this.maxNewLines = maxNewLines;
  }

  /**
   * Block 목록을 설정한다.
   *
   * <p>Block 을 렌더러에 따라 개별 혹은 통합으로 렌더링하여 설정함.
   *
   * @param blocks 텍스트 목록
   */
  public void setBlocks(@NonNull List<Block> blocks) {
    linearLayout.removeAllViews();
    // A mode value other than the three constants leaves the view empty, since the children were
    // already removed.
    switch (renderMode) {
      case MODE_NORMAL:
        renderNormal(blocks);
        break;
      case MODE_SINGLE_VIEW:
      case MODE_PLAIN:
        renderSingle(blocks);
        break;
    }
  }

  private void renderNormal(@NonNull List<Block> blocks) {
    for (Block block : blocks) {
      if (block == null) {
        continue;
      }

      // Big text applies only when the list holds exactly one entry, null entries included, and
      // that block is text or code whose hasOnlyEmoji returns true; e.g. a lone emoji-only "text"
      // block uses bigTextSize, while a list of two blocks never does.
      final boolean bigText = blocks.size() == 1 && isTextLike(block) && block.hasOnlyEmoji();

      // Each line becomes its own child so its marker and indent level are rendered separately.
      for (final BlockLine line: block.getLines()) {
        addTextBlock(line.getMarker(), line.getMessage(), bigText, line.getLevel());
      }
    }
  }

  private static boolean isTextLike(@NonNull Block block) {
    return "text".equals(block.getType())
      || "code".equals(block.getType());
  }

  private void renderSingle(@NonNull List<Block> blocks) {
    final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
    for (Block block : blocks) {
      if (block == null) {
        continue;
      }
      for (BlockLine line : block.getLines()) {
        appendLine(spannableStringBuilder, line);
      }
    }
    // Markers were already inlined by appendLine, so no prefix is passed and the single child is
    // always normal size.
    if (maxNewLines >= 0) {
      addTextBlock(null, combineMultiNewLine(spannableStringBuilder), false);
    } else {
      addTextBlock(null, spannableStringBuilder, false);
    }
  }

  /**
   * maxNewLines 개 이상 개행이 연속되어있다면 절반 크기의 maxNewLines 개 개행으로 치환
   *
   * @param spannable Span 이 적용되어있는 문자열
   * @return 연속된 개행이 치환되고 끝의 개행이 제거된 문자열
   */
  private SpannableStringBuilder combineMultiNewLine(SpannableStringBuilder spannable) {
    // Example with maxNewLines 2: newLines is "\n\n" and the pattern becomes "\n\n\n*", matching
    // any run of two or more newlines; each run is replaced by exactly two half-height newlines.
    // With 1, every line break becomes one half-height break.
    StringBuilder newLines = new StringBuilder();
    for (int i = 0; i < maxNewLines; i++) {
      newLines.append("\n");
    }
    // you can use lookBehind statement in here if you know what it is (?<=\n)\n+(?=\n)
    Regex combineLine = new Regex("\n" + newLines + "*");
    ArrayList<IntRange> newLineRanges = new ArrayList<>();

    Iterator<MatchResult> iterator = combineLine.findAll(spannable, 0).iterator();
    while (iterator.hasNext()) {
      newLineRanges.add(iterator.next().getRange());
    }
    // Replacing from the last match backwards keeps earlier ranges valid, because each replacement
    // can change the length of the text after it.
    Collections.reverse(newLineRanges);
    for (IntRange intRange : newLineRanges) {
      SpannableString replaceSpannableStr = SpannableString.valueOf(newLines);
      replaceSpannableStr.setSpan(new RelativeSizeSpan(0.5f), 0, replaceSpannableStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      // IntRange.getLast is inclusive, hence +1 for the exclusive end that replace expects.
      spannable.replace(intRange.getFirst(), intRange.getLast() + 1, replaceSpannableStr);
    }
    // 마지막 글자가 개행이 들어가면 뷰에서 개행문자까지 보이기 때문에 이스케이프 처리
    for (int i = spannable.length() - 1; i >= 0; i--) {
      // Scanning backwards finds the last non-newline character and deletes everything after it;
      // if the text is empty or only newlines, the loop never breaks and nothing is removed.
      if (spannable.charAt(i) != '\n') {
        spannable.replace(i + 1, spannable.length(), "");
        break;
      }
    }
    return spannable;
  }

  /**
   * 문자열을 뷰에 설정한다.
   */
  public void setText(@NonNull CharSequence text) {
    linearLayout.removeAllViews();
    // A String is split into one child per line, and split drops trailing empty strings, so
    // trailing newlines add no empty children. Any other CharSequence, such as a Spanned, stays
    // whole so its spans survive.
    if (text instanceof String) {
      // 일반 문자열일 때만 \n로 나뉨
      Stream.of(text.toString().split("\n"))
        .forEach(stringBlock -> addTextBlock(null, stringBlock, false));
    } else {
      addTextBlock(null, text, false);
    }
  }

  /**
   * Stores the color for future children and pushes it to existing TextBlockView children;
   * setTextLinkColor below does the same for the link color.
   */
  public final void setTextColor(ColorSpec value) {
    textColor = value;
    for (int i = 0, count = linearLayout.getChildCount(); i < count; ++i) {
      final View view = linearLayout.getChildAt(i);
      if (view instanceof TextBlockView) {
        ((TextBlockView) view).setTextColor(value);
      }
    }
  }

  public final void setTextLinkColor(ColorSpec value) {
    textLinkColor = value;
    for (int i = 0, count = linearLayout.getChildCount(); i < count; ++i) {
      final View view = linearLayout.getChildAt(i);
      if (view instanceof TextBlockView) {
        ((TextBlockView) view).setTextLinkColor(value);
      }
    }
  }

  private void appendLine(@NonNull SpannableStringBuilder builder, @NonNull BlockLine line) {
    // A separator goes only between lines, and start is taken after it so the indent span never
    // covers the newline.
    if (builder.length() > 0) {
      builder.append("\n");
    }

    final int start = builder.length();
    if (line.getMarker() != null) {
      builder.append(line.getMarker());
    }

    builder.append(line.getMessage());

    // The indent is 16dp per level and is applied only when the line added at least one character;
    // e.g. level 2 gives a 32dp leading margin, converted to pixels.
    if (line.getLevel() > 0 && builder.length() > start) {
      final int indent = (int) Utils.dpToPx(getContext(), 16 * line.getLevel());
      builder.setSpan(new LeadingMarginSpan.Standard(indent), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  private void addTextBlock(@Nullable String prefix, CharSequence text, boolean bigText) {
    addTextBlock(prefix, text, bigText, 0);
  }

  private void addTextBlock(@Nullable String prefix, CharSequence text, boolean bigText, int indentLevel) {
    // Index -1 appends the child at the end, keeping lines in the order they were added. The
    // plain-text flag is derived here from renderMode, so single-view and plain modes differ only
    // in this flag.
    linearLayout.addView(
      new TextBlockView(getContext())
        .setPrefix(prefix)
        .setIndentLevel(indentLevel)
        .setTextSize(bigText ? bigTextSize : textSize)
        .setLineSpacingExtra(lineSpacingExtra)
        .setTextColor(textColor)
        .setTextLinkColor(textLinkColor)
        .setPlainText(renderMode == MODE_PLAIN)
        .setMaxLines(maxLines)
        .build(text),
      -1,
      new LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT
      )
    );
  }

  /**
   * Returns true as soon as any TextBlockView child reports ellipsized text; false when there are
   * no children.
   */
  public boolean hasEllipsizeText() {
    for (int i = 0; i < linearLayout.getChildCount(); i++) {
      final View childView = linearLayout.getChildAt(i);
      if (childView instanceof TextBlockView) {
        if (((TextBlockView) childView).hasEllipsizeText()) {
          return true;
        }
      }
    }
    return false;
  }
}
