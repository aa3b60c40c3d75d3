/*
 * Accumulates the plain text of parsed blocks; append adds inline parts and appendLine ends the
 * current line.
 */
package com.dordavel.channel.plugin.android.model.etc;

import androidx.annotation.NonNull;

/**
 * The plain text of all parsed blocks, one line after another.
 */
public class BlockParseResult {

  private final StringBuilder plainText = new StringBuilder();

  public void append(@NonNull CharSequence text) {
    plainText.append(text);
  }

  public void appendLine(@NonNull CharSequence text) {
    // appendLine("a") then appendLine("b") gives "a\nb\n", ending in a newline.
    plainText.append(text).append('\n');
  }

  @NonNull
  public String getPlainText() {
    return plainText.toString();
  }
}
