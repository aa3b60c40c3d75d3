/*
 * Volatile, so a token set on one thread is seen on others; video requests carry it as x-session.
 */
package io.channel.plugin.android.global

/**
 * The session token that sign-in gives; null until it is set.
 */
object ChannelFrontJWT {

    @Volatile
    private var jwt: String? = null

    @JvmStatic
    fun getJwt(): String? = jwt

    @JvmStatic
    fun setJwt(jwt: String?) {
        this.jwt = jwt
    }
}
