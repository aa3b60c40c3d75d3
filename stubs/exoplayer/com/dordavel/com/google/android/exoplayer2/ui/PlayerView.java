/*
 * Stand-in for the ExoPlayer media player: the registries here serve only later versions, which
 * lack ExoPlayerFactory and ExtractorMediaSource. It keeps the player's state and clock but
 * decodes and draws nothing: a plain stand-in for a media renderer.
 */
package com.dordavel.com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dordavel.com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Draws nothing, unlike ExoPlayer's PlayerView, a FrameLayout showing the video and its controls.
 */
public class PlayerView extends View {

  private SimpleExoPlayer player;

  public PlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPlayer(SimpleExoPlayer player) {
    this.player = player;
  }

  public SimpleExoPlayer getPlayer() {
    return player;
  }
}
