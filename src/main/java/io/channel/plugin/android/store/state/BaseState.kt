/*
 * Subclasses expose a value of type E through get() and push a snapshot of it to all subscribers
 * attached at that moment, who receive it buffered on the Android main thread.
 */
package io.channel.plugin.android.store.state

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

internal abstract class BaseState<E> {
    private val publishSubject: SerializedSubject<E, E> = PublishSubject.create<E>().toSerialized()
    private val publishLock = Any()

    fun attach(action: Action1<E>): Subscription {
        return publishSubject.onBackpressureBuffer()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(action)
    }

    protected fun post() {
        // The lock keeps concurrent posts from interleaving, so each emission pairs one get() call
        // with one onNext.
        synchronized(publishLock) {
            publishSubject.onNext(get())
        }
    }

    fun notifyObservers() {
        post()
    }

    abstract fun get(): E

    abstract fun reset()
}
