/*
 * Implemented by SubscriptionBinder around an Rx subscription; BinderCollection stores these.
 */
package com.dordavel.channel.plugin.android.bind;

/**
 * Something running that can be stopped: a subscription, a timer.
 */
public interface Binder {
  void unbind();

  boolean isRunning();
}
