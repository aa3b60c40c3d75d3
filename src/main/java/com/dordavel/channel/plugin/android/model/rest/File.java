/*
 * Gson fills id and url from JSON; the video player loads url.
 */
package com.dordavel.channel.plugin.android.model.rest;

/**
 * A message's attachment as the server sends it.
 */
public class File {

  private String id;
  private String url;

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }
}
