/*
 * Drives the shared SocketManager against a local server on port 8765 and checks the exact
 * sequence of SocketStatus values that SocketStore publishes. setUp starts the manager, sets a JWT
 * and records every state into states. tearDown disconnects, detaches the observer and resets the
 * stored state, URL and namespace, so each test starts with no stored route. awaitState waits for
 * a given last state while draining the Robolectric main looper. push asks the server over HTTP to
 * emit an event into a chat room.
 */
package io.channel.plugin.android.socket

import android.app.KeyguardManager
import android.os.Looper
import com.dordavel.channel.plugin.android.enumerate.SocketStatus
import com.dordavel.channel.plugin.android.enumerate.SocketStatus.CONNECTING
import com.dordavel.channel.plugin.android.enumerate.SocketStatus.DISCONNECTED
import com.dordavel.channel.plugin.android.enumerate.SocketStatus.ERROR
import com.dordavel.channel.plugin.android.enumerate.SocketStatus.READY
import com.dordavel.channel.plugin.android.model.etc.Typing
import io.channel.plugin.android.global.ChannelFrontJWT
import io.channel.plugin.android.store.GlobalStore
import io.channel.plugin.android.store.SocketStore
import io.socket.client.IO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.Subscription
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Runs against the socket server stand-in (stubs/socket-server), which the build starts. The
 * manager is one for the process, and after a connect error it keeps to the gateway: the tests
 * run in name order, the connect error last.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SocketManagerTest {

    private val server = "http://localhost:8765"
    private val application = RuntimeEnvironment.getApplication()
    private val manager = SocketManager.get()
    /**
     * Synchronized because awaitState reads the list on the test thread while the observer appends
     * to it, possibly from a socket thread.
     */
    private val states: MutableList<SocketStatus> = Collections.synchronizedList(mutableListOf())
    private lateinit var observer: Subscription

    @Before
    fun setUp() {
        SocketManager.initialize(application)
        ChannelFrontJWT.setJwt("jwt-test")
        // Attached after initialize, so the list holds only the states of the current test.
        observer = SocketStore.get().socketState.attach { states += it }
    }

    @After
    fun tearDown() {
        manager.disconnect()
        observer.unsubscribe()
        SocketStore.get().socketState.reset()
        // Without these resets, a route stored by one test would carry into the next; step2 relies
        // on starting with none.
        GlobalStore.get().socketUrl.reset()
        GlobalStore.get().namespace.reset()
    }

    /**
     * Only the last recorded state is compared, so a state that is passed and overtaken before a
     * check is missed. With the default 10 seconds and a 50 ms sleep, that is about 200 checks.
     * The looper is idled before every check so that state changes posted to the main thread get
     * delivered. On timeout, the assertion reports the last state seen.
     */
    private fun awaitState(status: SocketStatus, seconds: Long = 10) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        shadowOf(Looper.getMainLooper()).idle()
        while (states.lastOrNull() != status && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(status, states.lastOrNull())
    }

    private fun storeRoute(url: String) {
        GlobalStore.get().socketUrl.set(url)
        // The URL and "/front" namespace together make a route, which the manager uses without
        // asking the gateway, as step1 shows.
        GlobalStore.get().namespace.set("/front")
    }

    private fun push(event: String, chatId: String, body: String) {
        // The room has the same "/user-chats/" form that the second client joins at step3.
        val connection = URL("$server/push/$event?room=/user-chats/$chatId").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Fails here on a refused push, not later as an empty poll of the event queue.
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    @Test
    fun step1_connectsToTheStoredRoute() {
        storeRoute(server)

        manager.connect()

        awaitState(READY)
        assertEquals(listOf(CONNECTING, READY), states.toList())
        assertTrue(manager.isReady())
        manager.disconnect()
        // isReady turns false right after disconnect, with no wait for a new state.
        assertFalse(manager.isReady())
    }

    @Test
    fun step2_asksTheGatewayWithoutARouteOrWhenTheRouteCannotOpen() {
        manager.connect()
        awaitState(READY)

        manager.disconnect()
        // The space makes the URL unusable, yet the expected states show CONNECTING then READY
        // again with no ERROR between them.
        storeRoute("http://bad host")
        manager.connect()

        awaitState(READY)
        assertEquals(listOf(CONNECTING, READY, CONNECTING, READY), states.toList())
    }

    @Test
    fun step3_joinsLeavesTypesAndHearsPushedEvents() {
        val events = ArrayBlockingQueue<SocketInterceptor.Event>(10)
        val eventSubscription = SocketInterceptor.events.subscribe { events.add(it) }
        val typings = ArrayBlockingQueue<JSONObject>(10)
        val otherJoined = ArrayBlockingQueue<Any>(1)
        // A second client in the same namespace, with its own JWT, receives what the manager
        // broadcasts to room c1.
        val other = IO.socket("$server/front", IO.Options().apply { auth = mapOf("jwt" to "jwt-other") })
        other.on("ready") { other.emit("join", "/user-chats/c1") }
        other.on("joined") { otherJoined.add(it[0]) }
        other.on("typing") { typings.add(it[0] as JSONObject) }
        other.connect()
        try {
            manager.connect()
            // c1 is joined while the socket is still connecting; the join goes out once it is ready.
            val joinedWhileConnecting = manager.join("c1", 1)
            awaitState(READY)

            // The 10-second timeout turns a missing join reply into a TimeoutException rather than
            // a hung test.
            assertEquals("c1", joinedWhileConnecting.timeout(10, TimeUnit.SECONDS).toBlocking().first())
            assertEquals("c2", manager.join("c2", 2).timeout(10, TimeUnit.SECONDS).toBlocking().first())

            // Waits until the other client is in c1, since typing sent earlier would not reach it.
            assertEquals("/user-chats/c1", otherJoined.poll(10, TimeUnit.SECONDS))
            manager.typing(Typing("c1", true))
            // Using !! turns a poll that timed out (null) into an immediate failure.
            val typing = typings.poll(10, TimeUnit.SECONDS)!!
            assertEquals("c1", typing.getString("chatId"))
            assertEquals("start", typing.getString("action"))

            push("create", "c1", """{"id": "message-1"}""")
            val created = events.poll(10, TimeUnit.SECONDS)!!
            assertEquals("create", created.name)
            assertEquals("message-1", (created.payload as JSONObject).getString("id"))

            // The server takes packets in order, so once c3 is joined it has left c1.
            manager.leave("c1", 1)
            manager.join("c3", 3).timeout(10, TimeUnit.SECONDS).toBlocking().first()
            push("update", "c1", """{"id": "message-2"}""")
            push("delta", "c3", """{"id": "message-3"}""")
            val next = events.poll(10, TimeUnit.SECONDS)!!
            // Had the update to c1 arrived, it would come first in the queue, so finding delta
            // first shows the leave took effect.
            assertEquals("delta", next.name)
            assertEquals("message-3", (next.payload as JSONObject).getString("id"))
        } finally {
            eventSubscription.unsubscribe()
            // Closed in finally so that the second connection does not outlive a failing test.
            other.close()
        }
    }

    @Test
    fun step4_endsDisconnectedWithoutJwtAndClosesWhileLocked() {
        ChannelFrontJWT.setJwt(null)
        manager.connect()
        awaitState(DISCONNECTED)
        // Without a JWT, the manager stops at DISCONNECTED and never reaches READY.
        assertEquals(listOf(CONNECTING, DISCONNECTED), states.toList())

        ChannelFrontJWT.setJwt("jwt-test")
        shadowOf(application.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        manager.connect()
        // There is no final state to await here, so the test sleeps a fixed two seconds and then
        // checks that the states stopped at CONNECTING.
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(CONNECTING, DISCONNECTED, CONNECTING), states.toList())
        assertFalse(manager.isReady())
    }

    @Test
    fun step5_recoversFromAConnectErrorThroughTheGateway() {
        // Nothing listens on port 1, so the connect fails. Recovery goes through the gateway,
        // which is why READY gets 20 seconds.
        storeRoute("http://localhost:1")

        manager.connect()

        awaitState(ERROR)
        awaitState(READY, seconds = 20)
        assertEquals(listOf(CONNECTING, ERROR, CONNECTING, READY), states.toList())
    }
}
