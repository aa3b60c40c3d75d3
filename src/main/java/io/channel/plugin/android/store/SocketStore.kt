/*
 * Holds the socket's status in a State, starting at DISCONNECTED until set.
 */
package io.channel.plugin.android.store

import com.dordavel.channel.plugin.android.enumerate.SocketStatus
import io.channel.plugin.android.store.state.State

internal object SocketStore {
    val socketState = State(SocketStatus.DISCONNECTED)

    fun get() = this
}
