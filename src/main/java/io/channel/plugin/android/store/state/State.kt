/*
 * Holds a volatile value. set calls post to notify observers unless notify is false, and reset
 * restores the initial value and notifies.
 */
package io.channel.plugin.android.store.state

/**
 * A stored value that observers attached to it hear of.
 */
internal class State<E>(private val initial: E) : BaseState<E>() {

    @Volatile
    private var value: E = initial

    override fun get(): E = value

    fun set(value: E, notify: Boolean = true) {
        this.value = value
        if (notify) post()
    }

    override fun reset() {
        set(initial)
    }
}
