/*
 * Two static tables are shared by every player view: savedStates maps a video id to its last saved
 * seconds and sound, and liveViews holds the views that currently have an id. Subclasses report
 * progress through changeVideoPosition and changeVideoVolumeState. changeVideoState(true) calls
 * onVideoPaused on every other live view. clear takes a view out of liveViews but leaves its entry
 * in savedStates, so a later view with the same id reads it back.
 */
package com.dordavel.channel.plugin.android.view.video_player;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.channel.plugin.android.view.base.ChFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A view that plays one video, named by {@link #setId(String)}. What was last saved for a video
 * (its second and its sound) outlives the view, so a rebuilt view resumes where the last stopped;
 * and only one video plays at a time.
 */
public abstract class AbsVideoPlayerView extends ChFrameLayout {

  /**
   * Keyed by the id from setId; views with the same id read and write one SavedState object.
   */
  private static final Map<String, SavedState> savedStates = new HashMap<>();
  /**
   * Weak keys let a view that was never cleared be garbage collected, not held by this static set.
   */
  private static final Set<AbsVideoPlayerView> liveViews = Collections.newSetFromMap(new WeakHashMap<>());

  @Nullable private String videoId;

  public AbsVideoPlayerView(@NonNull Context context) {
    super(context);
  }

  public AbsVideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public AbsVideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /** Names the video that this view shows, as "messageId:fileId". */
  public void setId(@NonNull String videoId) {
    this.videoId = videoId;
    // A second setId keeps the view in the set only once.
    liveViews.add(this);
  }

  /** The second last saved for this video, 0 when none was. */
  public long getLatestSeconds() {
    // With no id, savedState returns a fresh object, so this gives 0 and stores nothing.
    return savedState().seconds;
  }

  /** The sound last saved for this video, off when none was. */
  public Boolean getLatestVolumeState() {
    // It is boxed but never null, because volumeOn is a primitive that defaults to false.
    return savedState().volumeOn;
  }

  protected void changeVideoPosition(long seconds) {
    // Without an id nothing is saved, because savedState would hand back a throwaway object.
    if (videoId != null) {
      savedState().seconds = seconds;
    }
  }

  protected void changeVideoVolumeState(boolean volumeOn) {
    if (videoId != null) {
      savedState().volumeOn = volumeOn;
    }
  }

  /** A video that starts playing pauses every other live one. */
  protected void changeVideoState(boolean playing) {
    // Pausing or stopping tells no one; only a start pauses the others.
    if (videoId == null || !playing) {
      return;
    }
    // It iterates a copy, so a view's onVideoPaused can add to or remove from liveViews without
    // breaking this loop.
    for (AbsVideoPlayerView view : new ArrayList<>(liveViews)) {
      if (view != this) {
        view.onVideoPaused();
      }
    }
  }

  /**
   * Package-private, so only subclasses in this package can implement it.
   */
  abstract void onVideoPaused();

  /** Detaches this view from its video; what was saved for the video stays. */
  public void clear() {
    // After this, other views starting playback no longer pause this one.
    liveViews.remove(this);
    videoId = null;
  }

  @NonNull
  private SavedState savedState() {
    if (videoId == null) {
      return new SavedState();
    }
    // The entry is created on first use, so even a first read stores a zero state for the id.
    SavedState state = savedStates.get(videoId);
    if (state == null) {
      state = new SavedState();
      savedStates.put(videoId, state);
    }
    return state;
  }

  private static class SavedState {
    long seconds;
    boolean volumeOn;
  }
}
