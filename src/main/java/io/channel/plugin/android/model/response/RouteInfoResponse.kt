package io.channel.plugin.android.model.response

/**
 * The gateway's answer: the socket server's URL.
 */
data class RouteInfoResponse(val url: String)
