/*
 * Manages one Socket.IO connection for the plugin. connect either uses a stored URL and namespace
 * or asks a gateway for a route, then builds a socket, wires its events and, after errors or
 * drops, reconnects with growing delays. Each attempt gets a new generation number under
 * lifecycleLock, and every callback, state update and binder carries that number. Work from a
 * replaced or disconnected attempt is therefore dropped instead of touching the current one. Each
 * connection owns a scheduler worker that runs its socket calls and event handlers in order, and
 * chat rooms are joined and left by reference counts per activity, confirmed by the server's
 * "joined" and "leaved" events.
 */
package io.channel.plugin.android.socket

import android.app.Application
import android.content.Context
import com.dordavel.channel.plugin.android.bind.BindAction
import com.dordavel.channel.plugin.android.bind.Binder
import com.dordavel.channel.plugin.android.bind.BinderCollection
import com.dordavel.channel.plugin.android.bind.BinderController
import com.dordavel.channel.plugin.android.bind.SubscriptionBinder
import com.dordavel.channel.plugin.android.enumerate.SocketStatus
import com.dordavel.channel.plugin.android.global.Api
import com.dordavel.channel.plugin.android.model.etc.Typing
import com.dordavel.channel.plugin.android.util.L
import com.dordavel.channel.plugin.android.util.ResUtils
import com.dordavel.channel.plugin.android.util.draw.Display
import rx.Observable
import rx.Scheduler
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.channel.plugin.android.extension.call
import io.channel.plugin.android.extension.onError
import io.channel.plugin.android.global.ChannelFrontJWT
import io.channel.plugin.android.model.response.RouteInfoResponse
import io.channel.plugin.android.store.ChannelStore
import io.channel.plugin.android.store.GlobalStore
import io.channel.plugin.android.store.SocketStore
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Socket creation, the route lookup and the worker scheduler are constructor parameters with
 * production defaults, so each can be replaced; the shared instance from get() uses the defaults.
 */
class SocketManager(
    private val socketFactory: (
        url: String,
        options: IO.Options,
    ) -> Socket = { url, options ->
        IO.socket(url, options)
    },
    private val routeInfoRequest: (
        context: Context,
        channelId: String?,
    ) -> Observable<RouteInfoResponse> = { context, channelId ->
        Api.getApi().getRouteInfo(
            ResUtils.getString(context, "socket_gateway_endpoint"),
            channelId,
            "socket",
            "clientFront",
        )
    },
    private val socketScheduler: Scheduler = Schedulers.io(),
) : BinderController {
    companion object {
        /**
         * Single shared instance. initialize must run before connect, because connect without an
         * application only logs and returns.
         */
        private val instance: SocketManager by lazy { SocketManager() }
        private val gson by lazy { createGson() }

        /**
         * Reconnect delays in seconds, indexed by attempt count: the first retry waits 5 s, the
         * seventh 89 s, and every later retry stays at the last value, 89 s.
         */
        private val attemptDelays = longArrayOf(5, 8, 13, 21, 34, 55, 89)

        /**
         * Milliseconds between heartbeat emits once the socket is ready.
         */
        private const val HEARTBEAT_INTERVAL = 30000L

        @JvmStatic
        fun initialize(application: Application) {
            instance.application = application
            Display.initialize(application)
        }

        @JvmStatic
        fun get(): SocketManager {
            return instance
        }
    }

    private var application: Application? = null
    private var binders = BinderCollection()

    // Guards binders, connectionGeneration, connection, socket, both chat maps and the route flag.
    // isCurrentConnection takes it again while it is held, which JVM monitors allow.
    private val lifecycleLock = Any()
    // Held around requestReconnect so two callers cannot both see no reconnect subscription and
    // each create one.
    private val reconnectLock = Any()
    // Written only under lifecycleLock; volatile only for reads made outside it.
    @Volatile
    private var isDisconnected = true
    // Raised on every connect attempt and every disconnect. Callbacks holding an older value fail
    // isCurrentConnection and do nothing.
    private var connectionGeneration = 0L

    // Feeds the backoff pipeline built in requestReconnect; each onNext is one reconnect request
    // carrying its generation.
    private val reconnectionSubject = PublishSubject.create<Long>()
    // Chats the server confirmed through "joined". Filled by onJoined, and emptied on leave and
    // whenever a connection is detached.
    private val joinedChatMap = HashMap<String, Boolean>()
    // Activity hash codes per chat id. A chat is joined on its first entry and left when its set
    // becomes empty.
    private val attachedActivityMap = HashMap<String, HashSet<Int>>()
    // Volatile so isReady and emit can read it without the lock.
    @Volatile
    private var socket: Socket? = null
    private var connection: Connection? = null

    var channelId: String? = null

    private var isRouteInfoConnection = true // true면 저장된 route info로, false면 gateway 요청으로 연결

    // Read under the lock because disconnect swaps in a fresh collection.
    override val binderCollection: BinderCollection
        get() = synchronized(lifecycleLock) { binders }

    fun connect() {
        connect(expectedGeneration = null)
    }

    // A null expectedGeneration means a direct caller. A value comes from the reconnect timer, and
    // the call aborts if that attempt has been superseded or disconnected. isDisconnected is
    // cleared before the connected check, so a call on a live socket re-enables the manager
    // without starting a new attempt.
    private fun connect(expectedGeneration: Long?) {
        val application = application

        if (application == null) {
            L.d("Initialize first")
            return
        }

        var generation: Long
        val previousConnection = synchronized(lifecycleLock) {
            if (expectedGeneration != null && !isCurrentConnection(expectedGeneration)) return
            isDisconnected = false

            if (socket?.connected() == true) return

            // The new generation invalidates callbacks of the old connection, which is detached
            // here and retired outside the lock.
            generation = ++connectionGeneration
            detachConnectionLocked()
        }
        retire(previousConnection)
        setSocketState(generation, SocketStatus.CONNECTING)

        // isRouteInfoConnection becomes false after any connect error, and nothing in this class
        // sets it back to true, so later attempts go through the gateway.
        if (isRouteInfoConnection) {
            connectByRouteInfo(application, generation)
        } else {
            connectByGw(application, generation)
        }
    }

    private fun isCurrentConnection(generation: Long): Boolean = synchronized(lifecycleLock) {
        !isDisconnected && generation == connectionGeneration
    }

    private fun connectByRouteInfo(application: Context, generation: Long) {
        if (!isCurrentConnection(generation)) return

        val socketUrl = GlobalStore.get().socketUrl.get()
        val namespace = GlobalStore.get().namespace.get()

        if (!socketUrl.isNullOrEmpty() && !namespace.isNullOrEmpty()) {
            try {
                connectSocket("$socketUrl$namespace", generation)
            } catch (e: Throwable) {
                // If connectSocket throws, for example from socketFactory or initSocket, any
                // installed socket is cleared and the gateway is tried with the same generation.
                releaseSocket(generation)
                connectByGw(application, generation)
            }
        } else {
            connectByGw(application, generation)
        }
    }

    private fun connectByGw(application: Context, generation: Long) {
        if (!isCurrentConnection(generation)) return

        // A failed route request schedules a backoff reconnect. On success, the response's url is
        // used directly as the socket URL.
        val request = routeInfoRequest(application, channelId)
            .onError { requestReconnect(generation) }
            .call { connectSocket(it.url, generation) }

        // Binding under CONNECT_SOCKET replaces any earlier route request, and a stale generation
        // unbinds this one at once.
        bindCurrent(request, BindAction.CONNECT_SOCKET, generation)
    }

    private fun connectSocket(url: String, generation: Long) {
        if (!isCurrentConnection(generation)) return

        // forceNew gives this socket its own manager. reconnection is off because requestReconnect
        // drives retries with its own delays. A missing jwt or channel id is sent as an empty
        // string.
        val options = IO.Options().apply {
            this.forceNew = true
            this.reconnection = false
            this.transports = arrayOf("websocket")
            val jwt = ChannelFrontJWT.getJwt() ?: ""
            val channelId = ChannelStore.get().channelState.get()?.id ?: ""
            this.auth = mapOf("jwt" to jwt, "channelId" to channelId)
            this.query = "platform=android"
        }

        val createdSocket = socketFactory(url, options)
        // One worker per connection, so this socket's connect, emits and listener callbacks run
        // one after another, never concurrently.
        val worker = socketScheduler.createWorker()
        val createdConnection = Connection(
            socket = createdSocket,
            generation = generation,
            worker = worker,
        )

        // If wiring the listeners fails, the socket and worker are retired before the exception
        // reaches connectByRouteInfo's fallback.
        try {
            initSocket(createdConnection)
        } catch (e: Throwable) {
            retire(createdConnection)
            throw e
        }

        // The generation is checked again under the lock because a disconnect or a newer connect
        // may have run while the socket was built. A stale socket is retired and never installed.
        val installed = synchronized(lifecycleLock) {
            if (!isCurrentConnection(generation)) {
                false
            } else {
                connection = createdConnection
                socket = createdSocket
                true
            }
        }

        if (installed) {
            // connect runs on the worker only after installation, so listener callbacks passing
            // through dispatch see this connection as current.
            dispatch(createdConnection) {
                createdSocket.connect()
            }
        } else {
            retire(createdConnection)
        }
    }

    // Runs the action on the connection's worker only if, at run time, its generation is still
    // current and it is still the installed connection; otherwise the action is dropped.
    private fun dispatch(connection: Connection, action: () -> Unit) {
        connection.worker.schedule {
            val active = synchronized(lifecycleLock) {
                isCurrentConnection(connection.generation) && this.connection == connection
            }
            if (active) action()
        }
    }

    // Moves each Socket.IO event from the library's own threads onto the connection's worker,
    // through the staleness check in dispatch.
    private fun Connection.listen(event: String, listener: Emitter.Listener) {
        socket.on(event) { args ->
            dispatch(this) { listener.call(*args) }
        }
    }

    private fun initSocket(connection: Connection) {
        val generation = connection.generation

        // region flow
        connection.listen(Socket.EVENT_CONNECT) {
            // A successful connect ends the reconnect subscription, so the next failure starts the
            // delays again from 5 s.
            unbindCurrent(BindAction.SOCKET_RECONNECT_SUBSCRIPTION, generation)
        }

        connection.listen(Socket.EVENT_CONNECT_ERROR) {
            onConnectError(generation)
        }

        connection.listen(Socket.EVENT_DISCONNECT) {
            onDisconnect(generation)
        }

        connection.listen("ready") {
            onReady(generation)
        }

        connection.listen("joined") {
            onJoined(generation, it)
        }

        connection.listen("leaved") {
            onLeaved(generation, it)
        }

        connection.listen("unauthorized") {
            // The state is set before disconnect, because disconnect raises the generation and
            // setSocketState would then ignore this call. Passing the generation keeps a newer
            // connection from being torn down.
            setSocketState(generation, SocketStatus.DISCONNECTED)
            disconnect(expectedGeneration = generation)
        }
        // endregion

        // region body
        connection.listen("create", SocketInterceptor.onCreate)
        connection.listen("update", SocketInterceptor.onUpdate)
        connection.listen("delete", SocketInterceptor.onDelete)
        connection.listen("typing", SocketInterceptor.onTyping)
        connection.listen("push", SocketInterceptor.onPush)
        connection.listen("delta", SocketInterceptor.onDelta)
        connection.listen("alf_process", SocketInterceptor.onAlfProcess)
        // endregion
    }

    fun reconnect() {
        L.d("SocketManager.reconnect()")
        // disconnect sets isDisconnected, then connect clears it and starts a fresh generation.
        disconnect()
        connect()
    }

    fun disconnect() {
        disconnect(expectedGeneration = null)
    }

    private fun disconnect(expectedGeneration: Long?) {
        L.e("SocketManager.disconnect()")
        var previousConnection: Connection? = null
        var previousBinders: BinderCollection? = null
        // Swapping in an empty BinderCollection stops the heartbeat, route request and reconnect
        // timer together. They are unbound outside the lock, and the connection is retired in
        // finally even if an unbind throws.
        synchronized(lifecycleLock) {
            if (expectedGeneration != null && !isCurrentConnection(expectedGeneration)) return
            isDisconnected = true
            ++connectionGeneration

            previousBinders = binders
            binders = BinderCollection()

            previousConnection = detachConnectionLocked()
        }
        try {
            previousBinders?.unbindAll()
        } finally {
            retire(previousConnection)
        }
    }

    fun isReady(): Boolean {
        // Ready requires both a connected socket and READY in SocketStore; either one alone
        // returns false.
        return socket?.connected() == true && SocketStore.get().socketState.get() == SocketStatus.READY
    }

    // Activities are reference-counted per chat by hashCode. "join" is emitted only for the first
    // activity on a chat not yet joined, or by onReady when the socket was not ready yet.
    fun join(chatId: String, hashCode: Int): Observable<String> {
        // Read before taking the lock, then compared with connection inside it, so a socket
        // replaced in between is never used.
        val activeConnection = readyConnection()
        var previousChatJoined = false
        var attachedActivities: List<Int>? = null
        var connectionToJoin: Connection? = null
        synchronized(lifecycleLock) {
            previousChatJoined = joinedChatMap.containsKey(chatId)
            attachedActivities = attachedActivityMap[chatId]?.toList()
            // Example: the first activity on chat "7" with a ready socket emits join, while a
            // second activity on "7" only adds its hash code. When the socket is not ready, the
            // chat waits in attachedActivityMap for onReady.
            if (
                activeConnection != null &&
                connection == activeConnection &&
                !previousChatJoined &&
                !attachedActivityMap.containsKey(chatId)
            ) {
                connectionToJoin = activeConnection
            }
            attachedActivityMap.getOrPut(chatId) { HashSet() }.add(hashCode)
        }

        L.d("SocketManager.join($chatId), ${activeConnection != null} $previousChatJoined ${attachedActivities?.joinToString(",")}")
        connectionToJoin?.let { joinConnection ->
            dispatch(joinConnection) {
                joinConnection.socket.emit("join", "/user-chats/$chatId")
            }
        }

        // Polls every 100 ms, emits chatId once onJoined has recorded it, then completes. Until
        // then it keeps polling for as long as it is subscribed.
        return Observable.just(chatId)
            .delay(100, TimeUnit.MILLISECONDS)
            .repeat()
            .skipWhile {
                val (thisChatIdExists, rooms) = synchronized(lifecycleLock) {
                    joinedChatMap.containsKey(it) to joinedChatMap.toMap()
                }
                L.d("SocketManager.join($chatId), skipWhile, $it $thisChatIdExists ${rooms.map { entry -> "${entry.key}: ${entry.value}" }.joinToString(", ")}")
                !thisChatIdExists
            }
            .take(1)
    }

    fun leave(chatId: String, hashCode: Int) {
        val activeConnection = readyConnection()
        var chatStillJoined = false
        var attachedActivities: List<Int>? = null
        var connectionToLeave: Connection? = null
        synchronized(lifecycleLock) {
            chatStillJoined = joinedChatMap.containsKey(chatId)
            attachedActivities = attachedActivityMap[chatId]?.toList()
            // Removes this activity, and drops the chat id once its last activity is gone.
            attachedActivityMap[chatId]?.run {
                remove(hashCode)
                if (isEmpty()) attachedActivityMap.remove(chatId)
            }
            // leave is emitted only for the last activity on a joined chat, over the
            // still-installed ready connection. The joined entry is removed at once, not on
            // "leaved".
            if (
                activeConnection != null &&
                connection == activeConnection &&
                chatStillJoined &&
                !attachedActivityMap.containsKey(chatId)
            ) {
                connectionToLeave = activeConnection
                joinedChatMap.remove(chatId)
            }
        }
        L.d("SocketManager.leave($chatId), ${activeConnection != null} $chatStillJoined ${attachedActivities?.joinToString(",")}")
        connectionToLeave?.let { leaveConnection ->
            dispatch(leaveConnection) {
                leaveConnection.socket.emit("leave", "/user-chats/$chatId")
            }
        }
    }

    // Returns the installed connection only while its socket is connected and SocketStore says
    // READY; otherwise null.
    private fun readyConnection(): Connection? = synchronized(lifecycleLock) { connection }
        ?.takeIf { it.socket.connected() && SocketStore.get().socketState.get() == SocketStatus.READY }

    fun typing(typing: Typing) {
        L.d("SocketManager.typing()")
        // Typing is serialized by gson to a JSON string, then parsed into a JSONObject for
        // Socket.IO.
        emit("typing", JSONObject(gson.toJson(typing)))
    }

    private fun onReady(generation: Long) {
        // While Display reports a lock, the ready socket is closed instead of used.
        if (Display.isLocked()) {
            disconnect(expectedGeneration = generation)
            return
        }

        setSocketState(generation, SocketStatus.READY)
        // setSocketState returns silently on a stale generation, so the generation is checked
        // again before joining chats or starting the heartbeat.
        if (!isCurrentConnection(generation)) return

        // Chats that activities joined while the socket was still connecting are joined now.
        val activeConnection = readyConnection()
        val chatsToJoin = synchronized(lifecycleLock) {
            attachedActivityMap.keys.filterNot { joinedChatMap.containsKey(it) }
        }
        activeConnection?.let { joinConnection ->
            dispatch(joinConnection) {
                chatsToJoin.forEach { joinConnection.socket.emit("join", "/user-chats/$it") }
            }
        }

        // The first heartbeat goes out after 1 ms, then one every HEARTBEAT_INTERVAL. Binding
        // under HEARTBEAT replaces an earlier interval, and onDisconnect or disconnect stops it.
        Observable.interval(1, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS)
            .subscribe {
                val activeConnection = synchronized(lifecycleLock) {
                    connection?.takeIf { isCurrentConnection(generation) }
                }
                activeConnection?.let { heartbeatConnection ->
                    dispatch(heartbeatConnection) {
                        heartbeatConnection.socket.emit("heartbeat", "")
                    }
                }
            }
            .let { bindCurrent(SubscriptionBinder(it), BindAction.HEARTBEAT, generation) }
    }

    private fun onConnectError(generation: Long) {
        synchronized(lifecycleLock) {
            if (!isCurrentConnection(generation)) return
            // Any connect error switches later attempts to the gateway route, then marks ERROR and
            // requests a reconnect.
            this.isRouteInfoConnection = false
        }
        setSocketState(generation, SocketStatus.ERROR)
        requestReconnect(generation)
    }

    private fun onDisconnect(generation: Long) {
        // releaseSocket detaches without raising the generation, so the following unbind, state
        // change and reconnect request still count as current.
        releaseSocket(generation)
        unbindCurrent(BindAction.HEARTBEAT, generation)
        setSocketState(generation, SocketStatus.ERROR)
        requestReconnect(generation)
    }

    private fun setSocketState(generation: Long, status: SocketStatus) {
        // The value is stored under the lock so a stale generation cannot overwrite it, and
        // notifyObservers runs after the lock is released.
        synchronized(lifecycleLock) {
            if (!isCurrentConnection(generation)) return
            SocketStore.get().socketState.set(status, false)
        }
        SocketStore.get().socketState.notifyObservers()
    }

    private fun bindCurrent(
        binder: Binder,
        action: BindAction,
        generation: Long,
    ) {
        // On a stale generation, the new binder itself is unbound. Otherwise it replaces the
        // binder held for this action, and replace's result is unbound outside the lock.
        val current = synchronized(lifecycleLock) {
            if (!isCurrentConnection(generation)) binder else binders.replace(action, binder)
        }
        current?.unbind()
    }

    private fun unbindCurrent(action: BindAction, generation: Long) {
        // The binder removed for this action is unbound outside the lock; a stale generation
        // leaves binders untouched.
        synchronized(lifecycleLock) {
            if (!isCurrentConnection(generation)) return
            binders.remove(action)
        }?.unbind()
    }

    private fun onJoined(generation: Long, obj: Array<out Any?>) {
        L.d("SocketManager.onJoined(), $obj")
        // The first argument is a room path. "/user-chats/42" splits into "", "user-chats" and
        // "42", giving chat id 42; any other prefix or a non-string is ignored.
        try {
            (obj.getOrNull(0) as? String)
                ?.split('/')
                ?.let { if (it.getOrNull(1) == "user-chats") it else null }
                ?.getOrNull(2)
                ?.let { chatId ->
                    L.d("SocketManager.onJoined(), also, $chatId ${obj.getOrNull(0) as? String}")

                    synchronized(lifecycleLock) {
                        if (isCurrentConnection(generation)) {
                            joinedChatMap[chatId] = true
                        }
                    }
                }

        } catch (ex: Exception) {
            L.d(ex.message)
        }
    }

    private fun onLeaved(generation: Long, obj: Array<out Any?>) {
        L.d("SocketManager.onLeaved(), $obj")
        // Parses the room path the same way as onJoined; a confirmed leave drops the chat from
        // joinedChatMap.
        try {
            (obj.getOrNull(0) as? String)
                ?.split('/')
                ?.let { if (it.getOrNull(1) == "user-chats") it else null }
                ?.getOrNull(2)
                ?.let { chatId ->
                    L.d("SocketManager.onLeaved(), also, $chatId ${obj.getOrNull(0) as? String}")

                    synchronized(lifecycleLock) {
                        if (isCurrentConnection(generation)) joinedChatMap.remove(chatId)
                    }
                }

        } catch (ex: Exception) {
            L.d(ex.message)
        }
    }

    private fun emit(event: String, obj: Any?) {
        // Sends directly on whichever socket is installed, not through dispatch. With no socket or
        // a null payload, nothing is sent.
        socket?.let {
            if (obj != null) {
                it.emit(event, obj)
            }
        }
    }

    private fun requestReconnect(generation: Long) {
        // The return inside the inner lock exits the whole method when the generation is stale.
        synchronized(reconnectLock) {
            val currentBinders = synchronized(lifecycleLock) {
                if (!isCurrentConnection(generation)) return
                binders
            }

            // Only disconnect, a successful connect or a newer bind removes this subscription;
            // connect's generation bumps do not. Repeated failures therefore keep counting up.
            if (!currentBinders.isRunning(BindAction.SOCKET_RECONNECT_SUBSCRIPTION)) {
                // scan starts from (-1, generation) and skip(1) drops that seed. Each request then
                // yields (attempt, its generation): the first is (0, g) and waits 5 s, the second
                // is (1, g) and waits 8 s. switchMap cancels a pending timer when a new request
                // arrives, and the generation reaches connect so a superseded attempt does
                // nothing.
                reconnectionSubject
                    .scan(-1 to generation) { prev, next -> prev.first.inc() to next }
                    .skip(1)
                    .switchMap { (attempt, requestedGeneration) ->
                        val delay = attemptDelays.getOrElse(attempt) { attemptDelays.last() }
                        Observable.timer(delay, TimeUnit.SECONDS).map { requestedGeneration }
                    }
                    .call { requestedGeneration -> connect(expectedGeneration = requestedGeneration) }
                    .let { bindCurrent(it, BindAction.SOCKET_RECONNECT_SUBSCRIPTION, generation) }
            }

            // Checked again because bindCurrent unbinds the new subscription if the generation
            // went stale in the meantime.
            if (isCurrentConnection(generation)) {
                reconnectionSubject.onNext(generation)
            }
        }
    }

    private fun releaseSocket(generation: Long) {
        // Detaches and retires the current connection without changing the generation.
        val previousConnection = synchronized(lifecycleLock) {
            if (!isCurrentConnection(generation)) return
            detachConnectionLocked()
        }
        retire(previousConnection)
    }

    // The caller must hold lifecycleLock. Both chat maps are cleared, so rooms are rejoined only
    // through join calls made after this point.
    private fun detachConnectionLocked(): Connection? {
        val current = connection
        connection = null
        socket = null
        joinedChatMap.clear()
        attachedActivityMap.clear()
        return current
    }

    private fun retire(connection: Connection?) {
        // compareAndSet makes teardown run once, however many paths retire the same connection. It
        // runs on the connection's worker after actions already queued there, and the worker is
        // unsubscribed last.
        if (connection == null || !connection.retired.compareAndSet(false, true)) return
        connection.worker.schedule {
            try {
                connection.socket.off()
                connection.socket.disconnect()
            } catch (e: Exception) {
                // errors while closing a retired socket are ignored
            } finally {
                connection.worker.unsubscribe()
            }
        }
    }

    // Ties a socket to the generation that created it and to the worker that serializes its work.
    private class Connection(
        val socket: Socket,
        val generation: Long,
        val worker: Scheduler.Worker,
    ) {
        val retired = AtomicBoolean()
    }
}
