/*
 * Logs under one tag; String.valueOf turns a null message into the text "null", so Log never
 * receives null.
 */
package com.dordavel.channel.plugin.android.util;

import android.util.Log;

import androidx.annotation.Nullable;

public class L {

  private static final String TAG = "ChannelIO";

  public static void d(@Nullable String message) {
    Log.d(TAG, String.valueOf(message));
  }

  public static void e(@Nullable String message) {
    Log.e(TAG, String.valueOf(message));
  }
}
