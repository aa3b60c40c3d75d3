/*
 * Stand-in for the ExoPlayer media player: the registries here serve only later versions, which
 * lack ExoPlayerFactory and ExtractorMediaSource. It keeps the player's state and clock but
 * decodes and draws nothing: a plain stand-in for a media renderer.
 */
package com.dordavel.com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

  /**
   * Ignores the context and builds no renderers, unlike ExoPlayer's factory.
   */
  public DefaultRenderersFactory(Context context) {
  }
}
