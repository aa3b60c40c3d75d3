/*
 * Stand-in for the ExoPlayer media player, which no package registry serves here. It keeps the
 * player's state and clock but decodes and draws nothing: a plain stand-in for a media renderer.
 */
package com.dordavel.com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

  public DefaultRenderersFactory(Context context) {
  }
}
