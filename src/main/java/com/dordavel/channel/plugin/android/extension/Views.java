/*
 * Toggles between VISIBLE and GONE, so a hidden view takes no layout space.
 */
package com.dordavel.channel.plugin.android.extension;

import android.view.View;

public class Views {

  /** Visible when shown, else gone. */
  public static void setVisibility(View view, boolean show) {
    view.setVisibility(show ? View.VISIBLE : View.GONE);
  }
}
