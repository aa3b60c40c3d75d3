/*
 * onPlayerStateChanged receives whether play is wanted and the playback state, such as
 * Player.STATE_IDLE; this body does nothing with either.
 */
package com.dordavel.channel.plugin.android.view.video_player;

import com.dordavel.com.google.android.exoplayer2.Player;

/**
 * A player listener that ignores every event; subclasses override the ones they need.
 */
public abstract class SimplePlayerEventListener implements Player.EventListener {

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
  }
}
