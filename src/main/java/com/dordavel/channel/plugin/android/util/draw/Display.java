/*
 * Keeps the Application passed to initialize in a static field, so isLocked can query
 * KeyguardManager without a caller's Context.
 */
package com.dordavel.channel.plugin.android.util.draw;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

import androidx.annotation.Nullable;

public class Display {

  /**
   * It holds the Application, not an Activity, so no screen is kept alive by this static field.
   */
  @Nullable private static Application application;

  public static void initialize(Application application) {
    Display.application = application;
  }

  /** Whether the keyguard locks the screen; false before initialize. */
  public static boolean isLocked() {
    if (application == null) {
      return false;
    }
    final KeyguardManager keyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
    // A missing service also answers false.
    return keyguardManager != null && keyguardManager.isKeyguardLocked();
  }
}
