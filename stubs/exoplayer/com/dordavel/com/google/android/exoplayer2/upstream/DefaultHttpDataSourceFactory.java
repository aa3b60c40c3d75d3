/*
 * Stand-in for the ExoPlayer media player: the registries here serve only later versions, which
 * lack ExoPlayerFactory and ExtractorMediaSource. It keeps the player's state and clock but
 * decodes and draws nothing: a plain stand-in for a media renderer.
 */
package com.dordavel.com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

/** Keeps the user agent and the request properties that its requests would carry. */
public class DefaultHttpDataSourceFactory {

  private final String userAgent;
  private final RequestProperties defaultRequestProperties = new RequestProperties();

  /**
   * Creates no HTTP data sources, unlike ExoPlayer's factory; it only keeps what it is given.
   */
  public DefaultHttpDataSourceFactory(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public RequestProperties getDefaultRequestProperties() {
    return defaultRequestProperties;
  }

  public static class RequestProperties {

    private final Map<String, String> properties = new HashMap<>();

    public synchronized void set(String name, String value) {
      properties.put(name, value);
    }

    public synchronized Map<String, String> getSnapshot() {
      return new HashMap<>(properties);
    }
  }
}
