/*
 * Stand-in for the ExoPlayer media player: the registries here serve only later versions, which
 * lack ExoPlayerFactory and ExtractorMediaSource. It keeps the player's state and clock but
 * decodes and draws nothing: a plain stand-in for a media renderer.
 */
package com.dordavel.com.google.android.exoplayer2.source;

import android.net.Uri;

import com.dordavel.com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class ExtractorMediaSource {

  private final Uri uri;
  private final DefaultHttpDataSourceFactory dataSourceFactory;

  private ExtractorMediaSource(Uri uri, DefaultHttpDataSourceFactory dataSourceFactory) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
  }

  public Uri getUri() {
    return uri;
  }

  public DefaultHttpDataSourceFactory getDataSourceFactory() {
    return dataSourceFactory;
  }

  public static class Factory {

    private final DefaultHttpDataSourceFactory dataSourceFactory;

    public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public ExtractorMediaSource createMediaSource(Uri uri) {
      // Only keeps the URI and factory; ExoPlayer's source would extract media through them.
      return new ExtractorMediaSource(uri, dataSourceFactory);
    }
  }
}
