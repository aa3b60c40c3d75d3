/*
 * Immutable options for MessageParser. The constructor is private, so instances come only from
 * MessageParseOptionsBuilder, where enableVariable stays false unless withEnableVariable sets it.
 */
package com.dordavel.channel.plugin.android.util.message;

public class MessageParseOptions {

  private final boolean enableVariable;

  private MessageParseOptions(boolean enableVariable) {
    this.enableVariable = enableVariable;
  }

  public static class MessageParseOptionsBuilder {

    private boolean enableVariable;

    public static MessageParseOptionsBuilder create() {
      return new MessageParseOptionsBuilder();
    }

    /**
     * Returns the same builder so calls chain before build.
     */
    public MessageParseOptionsBuilder withEnableVariable(boolean enableVariable) {
      this.enableVariable = enableVariable;
      return this;
    }

    public MessageParseOptions build() {
      return new MessageParseOptions(enableVariable);
    }
  }
}
