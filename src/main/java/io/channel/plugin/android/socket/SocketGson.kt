package io.channel.plugin.android.socket

import com.google.gson.Gson

/** The Gson that turns what the socket sends into JSON. */
internal fun createGson(): Gson = Gson()
