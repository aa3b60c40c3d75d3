/*
 * Gson fills the id from JSON; ChannelStore keeps the current channel.
 */
package com.dordavel.channel.plugin.android.model.rest;

/**
 * The channel that the user talks to, as the server sends it.
 */
public class Channel {

  private String id;

  public String getId() {
    return id;
  }
}
