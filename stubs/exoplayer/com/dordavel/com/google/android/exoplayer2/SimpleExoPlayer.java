/*
 * Stand-in for the ExoPlayer media player: the registries here serve only later versions, which
 * lack ExoPlayerFactory and ExtractorMediaSource. It keeps the player's state and clock but
 * decodes and draws nothing: a plain stand-in for a media renderer.
 */
package com.dordavel.com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dordavel.com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ready as soon as it is prepared, with nothing to load; its position moves with SystemClock while
 * it plays. Listeners hear of each state change later on the main looper, as from a real player.
 */
public class SimpleExoPlayer implements Player {

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
  private ExtractorMediaSource mediaSource;
  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private float volume = 1f;
  private long positionMs;
  private long playingSinceMs;

  SimpleExoPlayer() {
  }

  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  public void prepare(ExtractorMediaSource mediaSource) {
    this.mediaSource = mediaSource;
    // Goes straight to STATE_READY and loads nothing, where ExoPlayer first passes through
    // STATE_BUFFERING.
    changeState(playWhenReady, STATE_READY);
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    if (playWhenReady != this.playWhenReady) {
      changeState(playWhenReady, playbackState);
    }
  }

  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  public int getPlaybackState() {
    return playbackState;
  }

  public void seekTo(long positionMs) {
    this.positionMs = Math.max(0, positionMs);
    playingSinceMs = SystemClock.uptimeMillis();
  }

  public long getCurrentPosition() {
    // While playing, the position grows with the clock and has no end; STATE_ENDED is never set,
    // unlike in ExoPlayer, which ends at the media's duration.
    return isPlaying() ? positionMs + SystemClock.uptimeMillis() - playingSinceMs : positionMs;
  }

  public void setVolume(float volume) {
    this.volume = volume;
  }

  public float getVolume() {
    return volume;
  }

  public ExtractorMediaSource getMediaSource() {
    return mediaSource;
  }

  /** Stops at once: listeners hear nothing more. */
  public void release() {
    handler.removeCallbacksAndMessages(null);
    listeners.clear();
    playWhenReady = false;
    playbackState = STATE_IDLE;
    mediaSource = null;
  }

  private boolean isPlaying() {
    return playWhenReady && playbackState == STATE_READY;
  }

  private void changeState(boolean playWhenReady, int playbackState) {
    positionMs = getCurrentPosition();
    playingSinceMs = SystemClock.uptimeMillis();
    this.playWhenReady = playWhenReady;
    this.playbackState = playbackState;
    for (EventListener listener : listeners) {
      handler.post(() -> listener.onPlayerStateChanged(playWhenReady, playbackState));
    }
  }
}
