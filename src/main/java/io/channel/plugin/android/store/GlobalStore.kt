/*
 * Both values start null and live in State, so observers hear when they change.
 */
package io.channel.plugin.android.store

import io.channel.plugin.android.store.state.State

/**
 * The stored route of the socket server: its URL and namespace.
 */
internal object GlobalStore {
    val socketUrl = State<String?>(null)
    val namespace = State<String?>(null)

    fun get() = this
}
