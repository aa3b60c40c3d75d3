/*
 * Payload for the typing event; the constructor turns the start flag into the word "start" or
 * "stop".
 */
package com.dordavel.channel.plugin.android.model.etc;

/**
 * What the typing event sends: the chat, and whether typing starts or stops.
 */
public class Typing {

  private final String chatId;
  private final String action;

  public Typing(String chatId, boolean start) {
    this.chatId = chatId;
    this.action = start ? "start" : "stop";
  }
}
