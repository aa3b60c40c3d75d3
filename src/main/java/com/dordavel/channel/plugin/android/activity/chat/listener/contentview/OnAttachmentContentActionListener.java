/*
 * Callbacks from an attachment's content view to its host; the host gets the file and a position
 * in milliseconds.
 */
package com.dordavel.channel.plugin.android.activity.chat.listener.contentview;

import androidx.annotation.NonNull;

import com.dordavel.channel.plugin.android.model.rest.File;

/**
 * What an attachment's content view tells its host: a button was pressed, the video asks to open
 * full screen from a point in ms, or its playback state changed.
 */
public interface OnAttachmentContentActionListener {
  void onAttachmentActionClick();

  /**
   * The test expects 3000 here after three seconds of saved playback.
   */
  void onOpenVideoClick(@NonNull File file, long positionMs);

  void onVideoPlaybackStateChanged();
}
