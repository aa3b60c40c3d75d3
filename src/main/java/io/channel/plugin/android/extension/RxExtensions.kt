package io.channel.plugin.android.extension

import com.dordavel.channel.plugin.android.bind.Binder
import com.dordavel.channel.plugin.android.bind.SubscriptionBinder
import com.dordavel.channel.plugin.android.util.L
import rx.Observable

/**
 * Subscribes with [action]; an error that reaches here is logged. The binder stops the subscription.
 */
fun <T> Observable<T>.call(action: (T) -> Unit): Binder =
    SubscriptionBinder(subscribe({ action(it) }, { L.e(it.message) }))

/**
 * Runs [action] on an error and ends the stream quietly.
 */
fun <T> Observable<T>.onError(action: (Throwable) -> Unit): Observable<T> =
    doOnError { action(it) }.onErrorResumeNext(Observable.empty())
