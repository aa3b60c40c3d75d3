/*
 * Each listener turns one socket event name into an Event on a serialized PublishSubject, taking
 * only the first argument as payload, or null when there are none. A subscriber to events sees
 * only the events emitted after it subscribes.
 */
package io.channel.plugin.android.socket

import io.socket.emitter.Emitter
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Hands each change that the socket server tells of on to one stream, [events], for app code.
 */
object SocketInterceptor {

    /** One event: its name ("create", "update", ...) and the payload the server sent. */
    data class Event(val name: String, val payload: Any?)

    /**
     * toSerialized lets onNext be called from several threads without overlapping emissions.
     */
    private val subject = PublishSubject.create<Event>().toSerialized()

    @JvmStatic
    val events: Observable<Event> = subject.asObservable()

    val onCreate = listener("create")
    val onUpdate = listener("update")
    val onDelete = listener("delete")
    val onTyping = listener("typing")
    val onPush = listener("push")
    val onDelta = listener("delta")
    val onAlfProcess = listener("alf_process")

    private fun listener(name: String) = Emitter.Listener { args ->
        subject.onNext(Event(name, args.getOrNull(0)))
    }
}
