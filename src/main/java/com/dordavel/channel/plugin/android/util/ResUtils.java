/*
 * Looks up a string by name; an unknown name gives id 0, and getString then throws
 * Resources.NotFoundException.
 */
package com.dordavel.channel.plugin.android.util;

import android.content.Context;

public class ResUtils {

  /** The string resource of that name. */
  public static String getString(Context context, String name) {
    return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
  }
}
