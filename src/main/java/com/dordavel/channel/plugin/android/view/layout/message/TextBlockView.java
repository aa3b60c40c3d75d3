/*
 * The marker and the text are two TextViews in a horizontal row. Only the text view ellipsizes and
 * takes setMaxLines. The size, spacing and colour setters apply to both views so the marker
 * matches the text, while the link colour applies only to the text. hasEllipsizeText reads the
 * text view's Layout to tell whether the line limit cut the text.
 */
package com.dordavel.channel.plugin.android.view.layout.message;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordavel.channel.plugin.android.util.Utils;

import io.channel.plugin.android.model.color.ColorSpec;
import io.channel.plugin.android.view.base.ChLinearLayout;

/**
 * One rendered line of a message: a marker, such as a bullet, beside the text. Built by chained
 * setters and then {@link #build(CharSequence)}; colours and max lines can change after that.
 */
public class TextBlockView extends ChLinearLayout {

  private final TextView markerView;
  private final TextView textView;
  private boolean plainText;

  public TextBlockView(Context context) {
    super(context);
    setOrientation(HORIZONTAL);
    // Hidden at first, so a line with no prefix has no gap before its text.
    markerView = new TextView(context);
    markerView.setVisibility(GONE);
    textView = new TextView(context);
    // An END cut shows an ellipsis when setMaxLines limits the lines.
    textView.setEllipsize(TextUtils.TruncateAt.END);
    addView(markerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  public TextBlockView setPrefix(@Nullable String prefix) {
    markerView.setText(prefix);
    // A null prefix hides the marker again, so a reused view drops an old bullet; an empty string
    // still shows it.
    markerView.setVisibility(prefix == null ? GONE : VISIBLE);
    return this;
  }

  /** 16dp a level, as TextMessageView indents the lines that it joins. */
  public TextBlockView setIndentLevel(int indentLevel) {
    // Level 2 gives 32 dp of start padding, 64 px at density 2.0; the cast truncates fractions,
    // and level 0 clears the padding.
    setPaddingRelative((int) Utils.dpToPx(getContext(), 16 * indentLevel), 0, 0, 0);
    return this;
  }

  public TextBlockView setTextSize(int px) {
    // The size is raw pixels, not sp; DimenUtils.spToPx turns 14 sp into 28 px at scaled density
    // 2.0.
    markerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    return this;
  }

  public TextBlockView setLineSpacingExtra(int px) {
    // The px value is added between lines with multiplier 1, so the natural line height stays and
    // only the gap grows.
    markerView.setLineSpacing(px, 1f);
    textView.setLineSpacing(px, 1f);
    return this;
  }

  public TextBlockView setTextColor(@NonNull ColorSpec color) {
    // Resolves the ColorSpec once and gives the same int to marker and text.
    final int value = color.getColor(getContext());
    markerView.setTextColor(value);
    textView.setTextColor(value);
    return this;
  }

  public TextBlockView setTextLinkColor(@NonNull ColorSpec color) {
    textView.setLinkTextColor(color.getColor(getContext()));
    return this;
  }

  /** Whether {@link #build(CharSequence)} drops the text's spans. */
  public TextBlockView setPlainText(boolean plainText) {
    this.plainText = plainText;
    return this;
  }

  public TextBlockView setMaxLines(int maxLines) {
    textView.setMaxLines(maxLines);
    return this;
  }

  public TextBlockView build(@NonNull CharSequence text) {
    // plainText is read only here, so setPlainText must come before build. toString drops every
    // span, so links and bold from MessageParser show as bare text.
    textView.setText(plainText ? text.toString() : text);
    return this;
  }

  public boolean hasEllipsizeText() {
    // The Layout is null until the view is laid out, so before that this answers false even for
    // long text.
    final Layout layout = textView.getLayout();
    if (layout == null) {
      return false;
    }
    for (int line = 0; line < layout.getLineCount(); line++) {
      // getEllipsisCount gives the characters hidden on that line, and any count above zero means
      // the text was cut.
      if (layout.getEllipsisCount(line) > 0) {
        return true;
      }
    }
    return false;
  }
}
