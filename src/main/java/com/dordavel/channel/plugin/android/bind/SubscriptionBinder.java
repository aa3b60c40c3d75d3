/*
 * Adapts an RxJava 1 Subscription to Binder: unbind unsubscribes, and the binder counts as running
 * until the subscription reports itself unsubscribed.
 */
package com.dordavel.channel.plugin.android.bind;

import rx.Subscription;

public class SubscriptionBinder implements Binder {

  private final Subscription subscription;

  public SubscriptionBinder(Subscription subscription) {
    this.subscription = subscription;
  }

  @Override
  public void unbind() {
    subscription.unsubscribe();
  }

  @Override
  public boolean isRunning() {
    return !subscription.isUnsubscribed();
  }
}
