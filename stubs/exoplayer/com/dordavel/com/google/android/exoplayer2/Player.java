/*
 * Stand-in for the ExoPlayer media player: the registries here serve only later versions, which
 * lack ExoPlayerFactory and ExtractorMediaSource. It keeps the player's state and clock but
 * decodes and draws nothing: a plain stand-in for a media renderer.
 */
package com.dordavel.com.google.android.exoplayer2;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  /**
   * Only one callback here; ExoPlayer's listener has several more.
   */
  interface EventListener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
  }
}
