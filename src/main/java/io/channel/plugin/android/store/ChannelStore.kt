/*
 * Holds the current Channel, null until set; get returns the singleton itself.
 */
package io.channel.plugin.android.store

import com.dordavel.channel.plugin.android.model.rest.Channel
import io.channel.plugin.android.store.state.State

internal object ChannelStore {
    val channelState = State<Channel?>(null)

    fun get() = this
}
