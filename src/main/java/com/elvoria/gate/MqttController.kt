/*
 * Controls a gate controller from the phone over four transports: a cloud HTTP service, direct
 * HTTP to the controller on the home Wi-Fi, a Bluetooth link and, when no cloud service is
 * configured, an MQTT broker. connect chooses cloud or MQTT mode. In cloud mode, two
 * self-rescheduling executor chains poll the service and the LAN controller, and every result is
 * merged into one GateSnapshot through update, which posts each new snapshot to the listener on
 * the main thread. Commands enter through publishCommand, which prefers a fresh LAN, then a
 * reachable cloud, then BLE. On LAN and cloud they show an optimistic state until a status read
 * confirms it or 4.5 s pass.
 */
package com.elvoria.gate

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * Holds the state for one connection at a time; connect and disconnectInternal reset it. Both
 * passed callbacks are only invoked on the main thread, through Handler posts.
 */
class MqttController(
    context: Context,
    private val listener: (GateSnapshot) -> Unit,
    private val settingsChanged: (GateSettings) -> Unit = {},
) {
    // Only the application context is kept, so a passed Activity is not retained by this object.
    private val appContext = context.applicationContext
    // update and every callback delivery go through this main-looper Handler.
    private val main = Handler(Looper.getMainLooper())
    // The BLE link is created once and reused across connects. Frames passed to onState go to
    // applyBleState, which ignores them while the LAN is fresh.
    private val bleController = BleFallbackController(
        context = appContext,
        onState = { json -> applyBleState(json) },
        onReady = { ok ->
            if (ok && !isLanFresh()) {
                update {
                    it.copy(
                        connected = true,
                        availability = "BLE",
                        statusMessage = "",
                        transport = "BLE",
                    )
                }
            }
        },
        onError = { err ->
            if (!cloudReachable && !isLanFresh()) {
                update {
                    it.copy(
                        statusMessage = err,
                    )
                }
            }
        },
    )
    // Set only in MQTT mode; stays null in cloud mode.
    private var client: MqttAsyncClient? = null
    // MQTT topic root of the form gatecontroller/<deviceId>. While it is blank, publishMqttCommand
    // publishes nothing.
    private var baseTopic = ""
    // Cloud mode uses five executors: cloud polling, LAN polling, command sends, BLE key sync and
    // manual recovery. Each has a single thread and so runs its own work in order; for example,
    // two cloud polls never overlap. All five are created in connectCloud and shut down in
    // disconnectInternal.
    private var cloudExecutor: ScheduledExecutorService? = null
    private var localExecutor: ScheduledExecutorService? = null
    private var commandExecutor: ExecutorService? = null
    private var bleSyncExecutor: ExecutorService? = null
    private var recoveryExecutor: ScheduledExecutorService? = null
    // Repeating task that resends the current jog command; stopRecoveryJog and disconnectInternal
    // cancel it.
    private var recoveryHeartbeat: ScheduledFuture<*>? = null
    // Each heartbeat tick compares these fields with the values it captured. Clearing them stops
    // resends even before the future is cancelled.
    @Volatile private var recoveryJogAction = ""
    @Volatile private var recoveryJogToken = 0L
    // Latest snapshot. It is written only inside the synchronized update and is read without
    // locking from any thread.
    @Volatile private var snapshot = GateSnapshot()
    // Optimistic state shown after a LAN or cloud command, until a status read confirms it or
    // optimisticTtlMs passes. The since-timestamps use elapsedRealtime, and 0 means no expiry
    // clock is running.
    @Volatile private var optimisticState: String? = null
    @Volatile private var optimisticStateSinceMs = 0L
    @Volatile private var optimisticLight: String? = null
    @Volatile private var optimisticLightSinceMs = 0L
    // last_seen from the most recent cloud poll. It is copied into the baseline fields when a
    // command is sent, so later polls can tell a new sample from a stale one.
    @Volatile private var lastCloudSeen = ""
    // True only after a status read from snapshot.localIp returned the expected device_id.
    // Together with lastLocalOkMs it decides isLanFresh.
    @Volatile private var localVerified = false
    // True from connectCloud until the next teardown; publishCommand and stopSafely use it to pick
    // cloud routing instead of MQTT.
    @Volatile private var cloudMode = false
    // Current cloud credentials. They are replaced after provisioning, role refresh, BLE key sync
    // or BLE key clearing, and set to null on disconnect.
    @Volatile private var cloudSettings: GateSettings? = null
    // True only when the last cloud poll succeeded and reported the controller ONLINE; any poll
    // failure clears it.
    @Volatile private var cloudReachable = false
    // Set once the BLE key reached the controller. It is cleared whenever the controller is not
    // ONLINE or a sync fails, so the key is sent again in the next ONLINE period.
    @Volatile private var bleProvisionedThisOnlinePeriod = false
    // Which motion the phone last started and when (elapsedRealtime); read by repeatStopReadyFor.
    @Volatile private var lastMotionStartState = ""
    @Volatile private var lastMotionStartAtMs = 0L
    @Volatile private var lastLocalOkMs = 0L
    // Throttle clock for subnet scans. localDiscoveryInFlight makes concurrent callers return the
    // known IP instead of starting a second scan.
    @Volatile private var lastLocalDiscoveryMs = 0L
    @Volatile private var localDiscoveryInFlight = false
    // last_seen at the moment a motion or STOP command was accepted for sending. A blank value
    // means no baseline, and then every cloud sample counts as new.
    @Volatile private var optimisticBaseSeen = ""
    @Volatile private var optimisticLightBaseSeen = ""
    // bleSyncInFlight stops a second BLE key sync from being queued. bleSyncRetryAfterMs is
    // wall-clock time from System.currentTimeMillis, not elapsedRealtime, and after a failure no
    // retry starts before it.
    @Volatile private var bleSyncInFlight = false
    @Volatile private var bleSyncRetryAfterMs = 0L

    // Always starts from a clean state: the old session, executors and BLE link are torn down, and
    // the snapshot is reset without emitting a disconnected status. Cloud settings win over MQTT.
    // For example, apiBaseUrl plus only deviceKey is enough for cloud mode, because deviceKey
    // satisfies both credential checks.
    fun connect(settings: GateSettings) {
        disconnectInternal(emitStatus = false)
        snapshot = GateSnapshot()
        cloudReachable = false
        bleProvisionedThisOnlinePeriod = false
        bleController.stop()
        // Cloud mode needs a service URL, a device identity and at least one credential.
        val hasCloudSettings = settings.apiBaseUrl.isNotBlank() &&
            (settings.deviceId.isNotBlank() || settings.inviteToken.isNotBlank() || settings.deviceKey.isNotBlank()) &&
            (settings.deviceKey.isNotBlank() || settings.appToken.isNotBlank() || settings.inviteToken.isNotBlank())
        if (hasCloudSettings) {
            connectCloud(settings)
            return
        }
        // MQTT needs only a broker host and a device ID; port, TLS and credentials are read as
        // given by connectMqtt.
        if (settings.host.isNotBlank() && settings.deviceId.isNotBlank()) {
            connectMqtt(settings)
            return
        }

        // When neither mode is possible, only a status message is emitted. A device key without a
        // service URL gets its own message.
        if (settings.deviceKey.isNotBlank() && settings.apiBaseUrl.isBlank()) {
            update { it.copy(connected = false, statusMessage = "Сервис подключения ещё не настроен") }
        } else {
            update { it.copy(connected = false, statusMessage = "Введите ID устройства и ключ") }
        }
    }

    // Sets up cloud mode. The executors are created before the first network call, so commands,
    // recovery and BLE sync can be queued while provisioning runs. The first task on the cloud
    // executor obtains a token, or only refreshes the role when just an app token is stored, and
    // then polls once. Its finally block starts both polling chains whether or not that first
    // attempt failed.
    private fun connectCloud(initial: GateSettings) {
        cloudMode = true
        cloudSettings = initial
        val executor = Executors.newSingleThreadScheduledExecutor()
        cloudExecutor = executor
        localExecutor = Executors.newSingleThreadScheduledExecutor()
        commandExecutor = Executors.newSingleThreadExecutor()
        bleSyncExecutor = Executors.newSingleThreadExecutor()
        recoveryExecutor = Executors.newSingleThreadScheduledExecutor()
        localVerified = false
        lastLocalOkMs = 0L
        lastLocalDiscoveryMs = 0L
        localDiscoveryInFlight = false
        bleSyncInFlight = false
        bleSyncRetryAfterMs = 0L
        update { it.copy(connected = false, statusMessage = "Подключение…") }
        executor.execute {
            try {
                // Only a stored app token with no key and no invite counts as already provisioned,
                // and then only the role is re-read. Any key or invite goes through provision,
                // which exchanges it for a new token.
                if (initial.deviceKey.isBlank() && initial.inviteToken.isBlank() && initial.appToken.isNotBlank()) {
                    refreshRole(initial).also { updated ->
                        cloudSettings = updated
                        // settingsChanged is posted so the caller can store the new token and
                        // role. The returned settings have deviceKey and inviteToken cleared.
                        main.post { settingsChanged(updated) }
                    }
                } else {
                    provision(initial).also { updated ->
                        cloudSettings = updated
                        main.post { settingsChanged(updated) }
                    }
                }
                pollCloud()
            } catch (e: HttpStatusException) {
                cloudReachable = false
                // 401 and 403 stop BLE and wipe the stored BLE key, so this phone gets no fallback
                // transport with rejected credentials. Other HTTP statuses and any other exception
                // fall back to the BLE search instead.
                if (e.status == 401) {
                    clearRevokedBleAccess()
                    update {
                        it.copy(
                            connected = false,
                            availability = "OFFLINE",
                            statusMessage = "Неверный ID, ключ или код подключения",
                            transport = "",
                        )
                    }
                } else if (e.status == 403) {
                    clearRevokedBleAccess()
                    update {
                        it.copy(
                            connected = false,
                            availability = "OFFLINE",
                            statusMessage = "Доступ этого телефона отключён",
                            transport = "",
                        )
                    }
                } else {
                    // The search status is written only while isReady is false, so the status of
                    // an already ready link is not overwritten.
                    startBleFallback()
                    if (!bleController.isReady()) {
                        update {
                            it.copy(
                                connected = false,
                                availability = "BLE_SEARCH",
                                statusMessage = "Сервер недоступен, ищу Bluetooth…",
                                transport = "BLE_SEARCH_SERVER",
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Any non-HTTP failure lands here, for example a timeout, or a provision reply
                // without a token or valid device ID.
                cloudReachable = false
                startBleFallback()
                if (!bleController.isReady()) {
                    update {
                        it.copy(
                            connected = false,
                            availability = "BLE_SEARCH",
                            statusMessage = "Сервер недоступен, ищу Bluetooth…",
                            transport = "BLE_SEARCH_SERVER",
                        )
                    }
                }
            } finally {
                // The chains start only if disconnect has not shut these executors down in the
                // meantime. For the same reason the local executor is read again from the field.
                if (!executor.isShutdown) {
                    scheduleNextCloudPoll(executor, 120L)
                }
                val localExecutor = localExecutor
                if (localExecutor != null && !localExecutor.isShutdown) {
                    scheduleNextLocalPoll(localExecutor, 80L)
                }
            }
        }
    }

    // Returns the first Wi-Fi network that has a routable IPv4 address, together with that
    // address. The active network is checked first. Example: the active network is cellular and a
    // second network is Wi-Fi with x.y.z.23 and an IPv6 link address. Cellular is skipped, IPv6 is
    // filtered out, and the Wi-Fi network with x.y.z.23 is returned. null disables every LAN path.
    private fun wifiLan(): WifiLan? {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val activeNetwork = cm.activeNetwork
        // The active network is tried first, then every other one.
        val candidates = buildList {
            if (activeNetwork != null) add(activeNetwork)
            cm.allNetworks.forEach { network ->
                if (network != activeNetwork) add(network)
            }
        }
        for (network in candidates) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
            val lp = cm.getLinkProperties(network) ?: continue
            val addr = lp.linkAddresses
                .asSequence()
                .map { it.address }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            if (addr != null) return WifiLan(network, addr)
        }
        return null
    }

    // Wi-Fi counts only when it has a usable IPv4 address, not merely when it is connected.
    private fun isWifiTransport(): Boolean {
        return wifiLan() != null
    }

    // The LAN is fresh when the controller was verified, Wi-Fi is still present, and the last good
    // status read is at most 5000 ms old. Example: a last OK read at t=10000 is fresh at t=15000
    // and stale at t=15001. Routing in publishCommand, stopSafely, pollCloud, the BLE callbacks
    // and recovery all depend on this.
    private fun isLanFresh(): Boolean {
        return localVerified && isWifiTransport() && SystemClock.elapsedRealtime() - lastLocalOkMs <= localDownAfterMs
    }

    private fun markMotionStart(state: String) {
        lastMotionStartState = state.uppercase()
        lastMotionStartAtMs = SystemClock.elapsedRealtime()
    }

    private fun clearMotionStart() {
        lastMotionStartState = ""
        lastMotionStartAtMs = 0L
    }

    // A repeated command may stop a motion only once it has run for at least 700 ms.
    private fun repeatStopReadyFor(realState: String, nowMs: Long = SystemClock.elapsedRealtime()): Boolean {
        val real = realState.uppercase()
        if (real !in setOf("OPENING", "CLOSING", "WICKET_OPENING")) return false
        if (lastMotionStartState != real) return true
        if (lastMotionStartAtMs <= 0L) return true
        return nowMs - lastMotionStartAtMs >= 700L
    }

    // position_open_pct is preferred over position_pct, and a missing or null key returns the
    // fallback. optDouble gives NaN for a non-numeric value, which isFinite also sends to the
    // fallback. The value is truncated, then clamped: 104.7 gives 100, 37.9 gives 37, and -2.5
    // gives -2 and then 0.
    private fun readControllerOpenPercent(j: JSONObject, fallback: Int?): Int? {
        val value = when {
            j.has("position_open_pct") && !j.isNull("position_open_pct") -> j.optDouble("position_open_pct")
            j.has("position_pct") && !j.isNull("position_pct") -> j.optDouble("position_pct")
            else -> return fallback
        }
        if (!value.isFinite()) return fallback
        return value.toInt().coerceIn(0, 100)
    }

    // Self-rescheduling chain on the local executor. Each run polls once and then schedules the
    // next, so runs never overlap. The delay is 80 ms while the gate moves or a command or
    // optimistic value is pending, otherwise 180 ms. The isShutdown checks end the chain after
    // disconnectInternal.
    private fun scheduleNextLocalPoll(executor: ScheduledExecutorService, delayMs: Long) {
        executor.schedule({
            if (executor.isShutdown) return@schedule
            pollLocalSafe()
            if (!executor.isShutdown) {
                val live = snapshot.isMoving || snapshot.commandPending || optimisticState != null || optimisticLight != null
                scheduleNextLocalPoll(executor, if (live) 80L else 180L)
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun currentWifiIpv4(): Inet4Address? {
        val lan = wifiLan()
        return lan?.address
    }

    // Local-network handling: probing a device on the Wi-Fi subnet, discovering the controller,
    // resolving its web address, polling it and applying its status.
    private val optimisticTtlMs = 4500L
    private val localDiscoveryRetryMs = 5000L
    private val localDownAfterMs = 5000L

    // Checks whether ip hosts the expected controller. It sends GET /api/status over the given
    // network and succeeds only for a 2xx reply whose device_id, trimmed and upper-cased, equals
    // expectedDeviceId, so callers must pass an upper-cased ID. Any exception, including a timeout
    // or invalid JSON, gives false, and the connection is always closed.
    private fun probeLocalDevice(
        ip: String,
        expectedDeviceId: String,
        network: Network?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Boolean {
        if (expectedDeviceId.isBlank()) return false
        var c: HttpURLConnection? = null
        return try {
            val url = URL("http://$ip/api/status")
            // Opening through the Network object sends the request over Wi-Fi even when another
            // network is the default. With no network, the default route is used.
            c = ((network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection).apply {
                requestMethod = "GET"
                this.connectTimeout = connectTimeoutMs
                this.readTimeout = readTimeoutMs
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
            }
            val code = c.responseCode
            if (code !in 200..299) return false
            val text = c.inputStream.bufferedReader().use { it.readText() }
            JSONObject(text).optString("device_id", "").trim().uppercase(Locale.ROOT) == expectedDeviceId
        } catch (_: Exception) {
            false
        } finally {
            c?.disconnect()
        }
    }

    // Scans the Wi-Fi /24 subnet and returns the first IP that passes probeLocalDevice, or null.
    // Unless force is set, a scan runs at most once per 5000 ms. The start time is recorded even
    // when the scan finds nothing.
    private fun discoverLocalController(expectedDeviceId: String, force: Boolean = false): String? {
        if (expectedDeviceId.isBlank() || !isWifiTransport()) return null
        val now = SystemClock.elapsedRealtime()
        // The in-flight check and set happen under the object lock, so two pollers cannot both
        // start a scan. A caller that arrives during a scan gets the currently known IP, or null.
        synchronized(this) {
            if (localDiscoveryInFlight) return snapshot.localIp.trim().takeIf { it.isNotBlank() }
            if (!force && lastLocalDiscoveryMs > 0L && now - lastLocalDiscoveryMs < localDiscoveryRetryMs) return null
            localDiscoveryInFlight = true
            lastLocalDiscoveryMs = now
        }
        return try {
            val lan = wifiLan() ?: return null
            val local = lan.address
            // Scan every host of the Wi-Fi /24 subnet except our own address.
            val b = local.address.map { it.toInt() and 0xFF }
            val prefix = "${b[0]}.${b[1]}.${b[2]}."
            val own = local.hostAddress.orEmpty()
            // Up to 32 probes run at once, each limited to a 320 ms connect and a 520 ms read
            // timeout.
            val pool = Executors.newFixedThreadPool(32)
            val completion = ExecutorCompletionService<String?>(pool)
            try {
                var submitted = 0
                for (i in 1..254) {
                    val ip = prefix + i
                    if (ip == own) continue
                    submitted += 1
                    completion.submit { if (probeLocalDevice(ip, expectedDeviceId, lan.network, 320, 520)) ip else null }
                }
                var found: String? = null
                // Results are taken in completion order until one is non-blank or the 4500 ms
                // deadline passes; return@repeat only skips the rest of the iterations.
                // shutdownNow then cancels probes still queued and interrupts those running.
                val deadline = SystemClock.elapsedRealtime() + 4500L
                repeat(submitted) {
                    if (found != null) return@repeat
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    if (remaining <= 0L) return@repeat
                    val fut = completion.poll(remaining, TimeUnit.MILLISECONDS) ?: return@repeat
                    val value = runCatching { fut.get() }.getOrNull()
                    if (!value.isNullOrBlank()) found = value
                }
                found
            } finally {
                pool.shutdownNow()
            }
        } finally {
            // Cleared in finally, so an exception or an early return inside the scan cannot leave
            // discovery blocked for later callers.
            localDiscoveryInFlight = false
        }
    }

    // Looks up the controller's LAN IP on request, on the command executor. The known IP is
    // re-probed first with longer timeouts (1200/1600 ms), then a forced scan ignores the
    // throttle. A found IP is stored and its status applied. callback gets the IP, or null, on the
    // main thread, and gets null at once without Wi-Fi or outside cloud mode.
    fun resolveLocalWebIp(callback: (String?) -> Unit) {
        val lan = wifiLan()
        if (lan == null) { main.post { callback(null) }; return }
        val exec = commandExecutor ?: run { main.post { callback(null) }; return }
        exec.execute {
            val expected = cloudSettings?.deviceId?.trim()?.uppercase(Locale.ROOT).orEmpty()
            val known = snapshot.localIp.trim()
            var found = if (known.isNotBlank() && probeLocalDevice(known, expected, lan.network, connectTimeoutMs = 1200, readTimeoutMs = 1600)) known else null
            if (found == null) found = discoverLocalController(expected, force = true)
            if (!found.isNullOrBlank()) {
                val ip: String = found
                update { it.copy(localIp = ip) }
                // This read also marks the LAN verified, so isLanFresh can turn true before the
                // next scheduled local poll. Its failure is ignored because the probe already
                // confirmed the IP.
                try {
                    val j = localJson(ip, "GET", "/api/status", null)
                    localVerified = true
                    lastLocalOkMs = SystemClock.elapsedRealtime()
                    applyLocalStatus(j)
                } catch (_: Exception) { }
            }
            main.post { callback(found) }
        }
    }

    // Runs one LAN poll. With no known IP, a throttled discovery runs first. A read counts only
    // when device_id matches the cloud device ID; a mismatch, such as another device now on that
    // IP, marks the LAN unverified at once. Read failures are tolerated for 5000 ms. After that,
    // the LAN is dropped and a rescan starts at most every 5000 ms.
    private fun pollLocalSafe() {
        if (!isWifiTransport()) {
            localVerified = false
            return
        }
        val expected = cloudSettings?.deviceId?.trim()?.uppercase(Locale.ROOT).orEmpty()
        var ip = snapshot.localIp.trim()
        if (ip.isBlank()) {
            ip = discoverLocalController(expected).orEmpty()
            if (ip.isBlank()) {
                localVerified = false
                return
            }
            update { it.copy(localIp = ip) }
        }
        try {
            val j = localJson(ip, "GET", "/api/status", null)
            val actual = j.optString("device_id", "").trim().uppercase(Locale.ROOT)
            // Without a cloud device ID, expected is blank and no controller can be verified.
            if (expected.isBlank() || actual != expected) {
                localVerified = false
                return
            }
            localVerified = true
            lastLocalOkMs = SystemClock.elapsedRealtime()
            applyLocalStatus(j)
        } catch (_: Exception) {
            if (SystemClock.elapsedRealtime() - lastLocalOkMs > localDownAfterMs) {
                localVerified = false
                if (SystemClock.elapsedRealtime() - lastLocalDiscoveryMs > localDiscoveryRetryMs) {
                    val rediscovered = discoverLocalController(expected)
                    if (!rediscovered.isNullOrBlank()) update { it.copy(localIp = rediscovered) }
                }
            }
        }
    }

    // Merges a LAN status into the snapshot. A pending optimistic state stays shown until the
    // controller reports a matching state or the TTL passes. Example: OPEN at t=0 shows OPENING. A
    // status CLOSED at t=1000 still shows OPENING, and OPENED at t=1200 confirms and clears it.
    // Without confirmation, CLOSED is shown from the first read after t=4500. The light follows
    // the same rule with its own timestamp.
    private fun applyLocalStatus(j: JSONObject) {
        val now = SystemClock.elapsedRealtime()
        val realState = j.optString("state", snapshot.state)
        val realUpper = realState.uppercase(Locale.ROOT)
        val pendingState = optimisticState
        // Each motion is also confirmed by its end state, so a short motion that finished between
        // two polls still clears the optimistic value. WICKET_OPENING also accepts STOPPED.
        val stateOptimisticConfirmed = when (pendingState) {
            "OPENING" -> realUpper in setOf("OPENING", "OPENED")
            "CLOSING" -> realUpper in setOf("CLOSING", "CLOSED")
            "WICKET_OPENING" -> realUpper in setOf("WICKET_OPENING", "WICKET", "STOPPED")
            "STOPPED" -> realUpper == "STOPPED"
            else -> false
        }
        val repeatStopReady = repeatStopReadyFor(realState, now)
        val stateOptimisticExpired = pendingState != null && optimisticStateSinceMs > 0L && now - optimisticStateSinceMs > optimisticTtlMs
        val displayState = if (pendingState == null || stateOptimisticConfirmed || stateOptimisticExpired) {
            if (pendingState != null) { optimisticState = null; optimisticStateSinceMs = 0L }
            realState
        } else {
            pendingState
        }

        // A status without light_on keeps the currently shown light.
        val realLightOn = j.optBoolean("light_on", snapshot.light.equals("ON", true))
        val realLight = if (realLightOn) "ON" else "OFF"
        val pendingLight = optimisticLight
        val lightOptimisticConfirmed = pendingLight != null && realLight == pendingLight
        val lightOptimisticExpired = pendingLight != null && optimisticLightSinceMs > 0L && now - optimisticLightSinceMs > optimisticTtlMs
        val displayLight = if (pendingLight == null || lightOptimisticConfirmed || lightOptimisticExpired) {
            if (pendingLight != null) { optimisticLight = null; optimisticLightSinceMs = 0L }
            realLight
        } else {
            pendingLight
        }

        val profile = j.optString("profile", snapshot.profile)
        // A missing or null hall_position_valid keeps the previous value. With the hall profile
        // and an invalid position, the percent becomes null instead of keeping a stale value.
        val hallPositionValid = if (j.has("hall_position_valid") && !j.isNull("hall_position_valid")) j.optBoolean("hall_position_valid") else snapshot.hallPositionValid
        val pct = if (profile.equals("hall", true) && hallPositionValid == false) null else readControllerOpenPercent(j, snapshot.positionPct)
        update { localStatusSnapshot(displayState, profile, j, hallPositionValid, displayLight, pct, repeatStopReady, it) }
    }

    // Builds the snapshot shown after a successful status read over the LAN.
    private fun localStatusSnapshot(
        displayState: String,
        profile: String,
        j: JSONObject,
        hallValid: Boolean?,
        displayLight: String,
        pct: Int?,
        repeatStopReady: Boolean,
        current: GateSnapshot,
    ): GateSnapshot {
        // auto_remaining_ms is preferred over auto_close_remaining_ms. Negative values become 0
        // and the division truncates, so 2999 ms shows as 2 s. Missing keys keep the current
        // values.
        val autoCloseEnabled = if (j.has("auto_close")) j.optBoolean("auto_close") else current.autoCloseEnabled
        val autoCloseSeconds = when {
            j.has("auto_remaining_ms") -> (j.optLong("auto_remaining_ms").coerceAtLeast(0L) / 1000L).toInt()
            j.has("auto_close_remaining_ms") -> (j.optLong("auto_close_remaining_ms").coerceAtLeast(0L) / 1000L).toInt()
            else -> current.autoCloseSeconds
        }
        // A missing error key keeps the current error. sta_ip replaces localIp only when it is
        // non-blank. Firmware tries fw_version, then firmware_version, then fw, and otherwise
        // keeps the old value.
        val gateError = j.optString("error", current.gateError).trim()
        val localIp = j.optString("sta_ip", "").trim().ifBlank { current.localIp }
        val firmwareVersion = j.optString(
            "fw_version",
            j.optString("firmware_version", j.optString("fw", current.firmwareVersion)),
        )
        // Arguments are positional, so their order must match the GateSnapshot constructor
        // exactly. lastEvent is carried over unchanged, and commandPending stays true while an
        // optimistic state is held.
        return current.copy(
            true,
            "ONLINE",
            displayState,
            profile,
            hallValid,
            displayLight,
            pct,
            autoCloseSeconds,
            autoCloseEnabled,
            gateError,
            current.lastEvent,
            "",
            optimisticState != null,
            repeatStopReady,
            "LAN",
            localIp,
            firmwareVersion,
        )
    }

    // Sends a plain HTTP request to the controller, over the Wi-Fi network when one is found. The
    // short timeouts (450 ms connect, 750 ms read) limit how long an unreachable controller holds
    // up the poll chain. A non-2xx status throws HttpStatusException with up to 200 characters of
    // the body. An empty 2xx body gives an empty JSONObject, and invalid JSON throws.
    private fun localJson(ip: String, method: String, path: String, body: String?): JSONObject {
        val url = URL("http://$ip$path")
        val connection = (wifiLan()?.network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 450
        connection.readTimeout = 750
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Connection", "close")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null, so the text falls back to an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream
                ?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { reader -> reader.readText() } }
                .orEmpty()
            if (status !in 200..299) throw HttpStatusException(status, text.take(200))
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    // Uses the same self-rescheduling pattern as the local chain, on the cloud executor: 80 ms
    // while a command or motion is active, otherwise 300 ms.
    private fun scheduleNextCloudPoll(executor: ScheduledExecutorService, delayMs: Long) {
        executor.schedule({
            if (!executor.isShutdown) {
                pollCloudSafe()
                if (!executor.isShutdown) {
                    val activeCommand = snapshot.isMoving || snapshot.commandPending || optimisticState != null || optimisticLight != null
                    scheduleNextCloudPoll(executor, if (activeCommand) 80L else 300L)
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    // Exchanges a controller key or invite token for a phone access token. With no invite and no
    // device ID, the key is first claimed at /api/device/claim to learn the ID. The provision call
    // sends the invite when one is present, otherwise the key. The result drops key and invite and
    // stores token, ID and role. A missing role defaults to USER for invites and OWNER for keys.
    private fun provision(s: GateSettings): GateSettings {
        var deviceId = s.deviceId.trim().uppercase()
        val controllerDeviceKey = s.deviceKey.trim()
        if (s.inviteToken.isBlank() && controllerDeviceKey.isNotBlank() && deviceId.isBlank()) {
            val claim = httpJson(
                s.apiBaseUrl,
                "POST",
                "/api/device/claim",
                null,
                JSONObject().put("controller_key", controllerDeviceKey).toString(),
            )
            deviceId = claim.optString("device_id", "").trim().uppercase()
            if (!deviceId.matches(Regex("^GATE-[A-Z0-9_-]{4,40}$"))) {
                throw IllegalStateException("Сервис не вернул ID ворот")
            }
        }
        val payload = JSONObject()
            .put("device_id", deviceId)
            .put("client_id", s.clientId)
            .put("client_name", s.clientName.ifBlank { "Android" })
        if (s.inviteToken.isNotBlank()) {
            payload.put("invite_token", s.inviteToken.trim())
        } else {
            payload.put("device_key", controllerDeviceKey)
        }
        val json = httpJson(
            s.apiBaseUrl,
            "POST",
            "/api/app/provision",
            null,
            payload.toString(),
        )
        val token = json.optString("access_token").trim()
        if (token.isBlank()) throw IllegalStateException("Сервис не вернул токен телефона")
        // The returned device_id falls back to the stored one, and either must match GATE-
        // followed by 4–40 of A–Z, 0–9, _ or -. Example: "gate-ab12" is upper-cased to "GATE-AB12"
        // and passes; "GATE-AB1" has only three characters after the dash and throws.
        val returnedDeviceId = json.optString("device_id", s.deviceId).trim().uppercase()
        if (!returnedDeviceId.matches(Regex("^GATE-[A-Z0-9_-]{4,40}$"))) {
            throw IllegalStateException("Сервис не вернул ID ворот")
        }
        return s.copy(
            deviceId = returnedDeviceId,
            deviceKey = "",
            appToken = token,
            inviteToken = "",
            accessRole = json.optString("role", if (s.inviteToken.isNotBlank()) "USER" else "OWNER")
                .trim()
                .uppercase()
                .ifBlank { "USER" },
        )
    }

    // Re-reads the role of an already provisioned phone. Any value other than OWNER or USER
    // becomes USER, for both the stored and the returned role. A 404 keeps the stored role. Any
    // other HTTP error propagates to connectCloud, where 401 and 403 clear BLE access.
    private fun refreshRole(s: GateSettings): GateSettings {
        if (s.appToken.isBlank()) return s
        val currentRole = s.accessRole.trim().uppercase().takeIf { it in setOf("OWNER", "USER") } ?: "USER"
        return try {
            val json = httpJson(
                s.apiBaseUrl,
                "GET",
                "/api/app/me",
                s.appToken,
                null,
            )
            val role = json.optString("role", currentRole).trim().uppercase().takeIf { it in setOf("OWNER", "USER") } ?: "USER"
            s.copy(accessRole = role)
        } catch (e: HttpStatusException) {
            if (e.status == 404) s.copy(accessRole = currentRole) else throw e
        }
    }

    fun requestOwnerAccess(callback: (String?, String?) -> Unit) {
        val s = cloudSettings
        val executor = commandExecutor
        if (s == null || s.appToken.isBlank() || executor == null) {
            main.post { callback(null, "Нет связи с сервером") }
            return
        }
        executor.execute {
            try {
                val url = httpJson(
                    s.apiBaseUrl,
                    "POST",
                    "/api/app/owner-link",
                    s.appToken,
                    "{}",
                ).optString("url", "").trim()
                main.post {
                    if (url.startsWith("https://")) callback(url, null)
                    else callback(null, "Сервер не вернул ссылку")
                }
            } catch (e: HttpStatusException) {
                val error = if (e.status == 403) "Доступно только владельцу ворот" else "Не удалось открыть управление доступом"
                main.post { callback(null, error) }
            } catch (e: Exception) {
                main.post { callback(null, "Не удалось открыть управление доступом") }
            }
        }
    }

    // Asks the cloud for a watch pairing code. The role is checked locally first, so a USER phone
    // gets the owner-only message without a request; a server 403 gives the same message. Only
    // exactly six digits are accepted as a code.
    fun requestWatchPairCode(callback: (String?, String?) -> Unit) {
        val s = cloudSettings
        val executor = commandExecutor
        if (s == null || s.appToken.isBlank() || executor == null) {
            main.post { callback(null, "Нет связи с сервером") }
            return
        }
        if (!s.accessRole.equals("OWNER", ignoreCase = true)) {
            main.post { callback(null, "Добавлять часы может только владелец ворот") }
            return
        }
        executor.execute {
            try {
                val code = httpJson(
                    s.apiBaseUrl,
                    "POST",
                    "/api/app/watch-pair-code",
                    s.appToken,
                    JSONObject().put("client_type", "WATCH").toString(),
                ).optString("pair_code", "").trim()
                main.post {
                    if (code.matches(Regex("^[0-9]{6}$"))) callback(code, null)
                    else callback(null, "Сервер не вернул код подключения")
                }
            } catch (e: HttpStatusException) {
                val error = if (e.status == 403) "Добавлять часы может только владелец ворот" else "Не удалось получить код подключения"
                main.post { callback(null, error) }
            } catch (e: Exception) {
                main.post { callback(null, "Не удалось получить код подключения") }
            }
        }
    }

    // Sends the BLE key to the controller through the cloud command endpoint as BLE_SETUP. With no
    // stored key, a new one is made from 32 SecureRandom bytes, written as 64 lowercase hex
    // characters. Only a new key changes the returned settings. If the request fails, it throws
    // before the new key is stored.
    private fun syncBleSecret(s: GateSettings): GateSettings {
        if (s.appToken.isBlank()) return s
        val secret = if (s.bleSecret.isBlank()) {
            ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } else s.bleSecret
        httpJson(s.apiBaseUrl, "POST", "/api/app/command", s.appToken, JSONObject().put("command", "BLE_SETUP").put("ble_key", secret).toString())
        return if (secret == s.bleSecret) s else s.copy(bleSecret = secret)
    }

    // Queues at most one BLE key sync at a time. It skips when there is no token, the key was
    // already sent this ONLINE period, a sync is running, or the 10 s back-off after a failure is
    // still active. A success stores the settings and reports a new key. A failure, including a
    // rejected submit, arms the back-off.
    private fun syncBleSecretAsync(s: GateSettings) {
        if (s.appToken.isBlank() || bleProvisionedThisOnlinePeriod || bleSyncInFlight) return
        val now = System.currentTimeMillis()
        if (now < bleSyncRetryAfterMs) return
        val queue = bleSyncExecutor ?: return
        bleSyncInFlight = true
        try {
            queue.execute {
            try {
                val synced = syncBleSecret(s)
                cloudSettings = synced
                bleProvisionedThisOnlinePeriod = true
                bleSyncRetryAfterMs = 0L
                if (synced != s) main.post { settingsChanged(synced) }
            } catch (_: Exception) {
                bleProvisionedThisOnlinePeriod = false
                bleSyncRetryAfterMs = System.currentTimeMillis() + 10_000L
            } finally {
                bleSyncInFlight = false
            }
            }
        } catch (_: Exception) {
            bleSyncInFlight = false
            bleProvisionedThisOnlinePeriod = false
            bleSyncRetryAfterMs = System.currentTimeMillis() + 10_000L
        }
    }

    // BLE needs the stored key. Without one, the fallback stays off and the caller's search status
    // remains.
    private fun startBleFallback() {
        val s = cloudSettings ?: return
        if (s.bleSecret.isBlank()) return
        bleController.start(s.deviceId, s.bleSecret)
    }

    // Used when the cloud rejects the phone with 401 or 403. BLE is stopped and the stored key is
    // wiped and reported, so this phone no longer falls back to BLE with it.
    private fun clearRevokedBleAccess() {
        bleController.stop()
        val s = cloudSettings ?: return
        if (s.bleSecret.isBlank()) return
        val cleared = s.copy(bleSecret = "")
        cloudSettings = cleared
        main.post { settingsChanged(cleared) }
    }

    // Poll step for the cloud chain. Any failure sets cloudReachable to false, so publishCommand
    // then routes commands to the LAN or BLE. A 401 or 403 instead ends control entirely, wiping
    // the BLE key and marking the phone disconnected.
    private fun pollCloudSafe() {
    // Сервер недоступен: переходим на LAN, если он свежий, иначе на Bluetooth.
    try {
        pollCloud()
    } catch (e: HttpStatusException) {
        cloudReachable = false
        if (e.status == 401 || e.status == 403) {
            clearRevokedBleAccess()
            update {
                it.copy(
                    connected = false,
                    statusMessage = "Доступ этого телефона отключён",
                    transport = ""
                )
            }
        } else if (isLanFresh()) {
            bleController.stop()
            update { it.copy(connected = true, availability = "ONLINE", transport = "LAN", statusMessage = "") }
        } else {
            startBleFallback()
            if (bleController.isReady()) {
                update { it.copy(connected = true, availability = "BLE", transport = "BLE", statusMessage = "") }
            } else {
                update {
                    it.copy(
                        connected = false,
                        availability = "BLE_SEARCH",
                        statusMessage = "Сервер недоступен, ищу Bluetooth…",
                        transport = "BLE_SEARCH_SERVER"
                    )
                }
            }
        }
    } catch (_: Exception) {
        cloudReachable = false
        if (isLanFresh()) {
            bleController.stop()
            update { it.copy(connected = true, availability = "ONLINE", transport = "LAN", statusMessage = "") }
        } else {
            startBleFallback()
            if (bleController.isReady()) {
                update { it.copy(connected = true, availability = "BLE", transport = "BLE", statusMessage = "") }
            } else {
                update {
                    it.copy(
                        connected = false,
                        availability = "BLE_SEARCH",
                        statusMessage = "Сервер недоступен, ищу Bluetooth…",
                        transport = "BLE_SEARCH_SERVER"
                    )
                }
            }
        }
    }
}

    // Runs one cloud poll. It reads /api/app/state, reconciles optimistic state and light,
    // refreshes the BLE key while the controller is online, picks LAN, BLE or cloud as the shown
    // transport and writes the snapshot. It sends nothing when there are no settings or no token.
    // Errors propagate to pollCloudSafe or connectCloud.
    private fun pollCloud() {
        val s = cloudSettings ?: return
        if (s.appToken.isBlank()) return
        val j = httpJson(s.apiBaseUrl, "GET", "/api/app/state", s.appToken, null)
        val availability = j.optString("availability", "OFFLINE").uppercase()
        val error = j.optString("last_error", "").trim()
        val profile = j.optString("profile", snapshot.profile)
        val hallValid = if (j.has("hall_position_valid") && !j.isNull("hall_position_valid")) j.optBoolean("hall_position_valid") else snapshot.hallPositionValid
        val pct = if (profile.equals("hall", true) && hallValid == false) null else readControllerOpenPercent(j, null)
        // A missing or null countdown becomes null, which the BLE and cloud branches write as no
        // countdown. Negative values are clamped to 0.
        val remaining = if (j.has("auto_close_remaining_s") && !j.isNull("auto_close_remaining_s")) j.optInt("auto_close_remaining_s").coerceAtLeast(0) else null

        val autoEnabledTxt = j.optString("auto_close_status", "").trim().uppercase()
        // Text values map to true or false; any other value, including blank, keeps the previous
        // setting.
        val autoClose = when (autoEnabledTxt) {
            "ENABLED", "ON", "TRUE" -> true
            "DISABLED", "OFF", "FALSE" -> false
            else -> null
        }
        val seen = j.optString("last_seen", "")
        val serverPending = j.optBoolean("motion_command_pending", false)
        val realState = j.optString("state", snapshot.state)
        val now = SystemClock.elapsedRealtime()
        // Два независимых lock-а:
        // 1) serverPending — сервер сообщает, что команда ещё ждёт контроллер;
        // 2) optimisticState — телефон только что нажал и ждёт подтверждения состояния.
        // Пока last_seen не сдвинулся с момента нажатия, состояние с сервера считается старым.
        val pendingState = optimisticState
        val realStateUpper = realState.uppercase()
        // Example: OPEN was sent while lastCloudSeen was "T1", so the baseline is "T1". A poll
        // still returning last_seen "T1" is not advanced: its state cannot confirm OPENING, and
        // repeat STOP stays off. A poll with "T2" can confirm. With no baseline, or a blank
        // last_seen, every sample counts as advanced.
        val commandAckedByState = pendingState != null && optimisticBaseSeen.isNotBlank()
        val realStateSampleAdvanced = !commandAckedByState || !(seen.isNotBlank() && seen == optimisticBaseSeen)
        val realStateAcked = realStateSampleAdvanced && pendingState != null && when (pendingState) {
        // OPENING подтверждается как движением, так и полным открытием.
        "WICKET_OPENING" -> realStateUpper in setOf("WICKET_OPENING", "WICKET", "STOPPED")
        "STOPPED" -> realStateUpper == "STOPPED"
        "CLOSING" -> realStateUpper in setOf("CLOSING", "CLOSED")
        "OPENING" -> realStateUpper in setOf("OPENING", "OPENED")
        else -> false
    }

    // Оптимистичное состояние снимается через 4.5 с, даже если сервер его не подтвердил.
    val stateOptimisticExpired = pendingState != null && optimisticStateSinceMs > 0L && now - optimisticStateSinceMs > optimisticTtlMs
    val displayState = when {
        pendingState == null || realStateAcked || stateOptimisticExpired -> {
            if (pendingState != null) { optimisticState = null; optimisticStateSinceMs = 0L }
            realState
        }
        else -> pendingState
    }
    // Повторный STOP доступен только по свежему состоянию с сервера.
    val cloudRepeatStopReady = realStateSampleAdvanced && repeatStopReadyFor(realState, now)

    // The cloud light string is compared with the pending ON or OFF ignoring case. No last_seen
    // baseline is applied to the light.
    val realLight = j.optString("light", snapshot.light)
    val pendingLight = optimisticLight
    val lightAcked = pendingLight != null && realLight.equals(pendingLight, true)
    val lightOptimisticExpired = pendingLight != null && optimisticLightSinceMs > 0L && now - optimisticLightSinceMs > optimisticTtlMs
    val displayLight = when {
        pendingLight == null || lightAcked || lightOptimisticExpired -> {
            if (pendingLight != null) { optimisticLight = null; optimisticLightSinceMs = 0L }
            realLight
        }
        else -> pendingLight
    }

    // Stored as the baseline for the next command.
    lastCloudSeen = seen
    val controllerOnline = availability == "ONLINE"
    if (!controllerOnline) {
        // Признак "BLE-ключ уже отправлен" действует только пока контроллер ONLINE:
        // после возврата в ONLINE секрет из настроек телефона отправляется заново.
        bleProvisionedThisOnlinePeriod = false
    }
    // The key sync is queued at most once per ONLINE period. cloudReachable follows the
    // controller's availability, so a reachable server with an offline controller still routes
    // commands to the LAN or BLE.
    if (controllerOnline && !bleProvisionedThisOnlinePeriod) syncBleSecretAsync(s)
    cloudReachable = controllerOnline
    val preferredLanOnline = isLanFresh()
    // A fresh LAN keeps BLE off. Otherwise startBleFallback is called on every poll, even when the
    // cloud reports the controller ONLINE.
    if (preferredLanOnline) {
        bleController.stop()
    } else {
        startBleFallback()
    }
    // A ready BLE link takes precedence over the cloud in the snapshot, even when the controller
    // is ONLINE through the cloud.
    val bleFallbackReady = !preferredLanOnline && bleController.isReady()
    update {
        when {
            // In the LAN branch, state, light and percent stay as the LAN poll wrote them. The
            // cloud supplies only profile, the auto-close flag, IP and firmware, and clears the
            // percent when the hall position is invalid.
            preferredLanOnline -> {
                val lastSeenLocalIp = j.optString("local_ip", "").trim()
                it.copy(
                    connected = true,
                    availability = "ONLINE",
                    profile = profile,
                    hallPositionValid = hallValid,
                    positionPct = if (hallValid == false && profile.equals("hall", true)) null else it.positionPct,
                    autoCloseEnabled = autoClose ?: it.autoCloseEnabled,
                    statusMessage = "",
                    transport = "LAN",
                    localIp = lastSeenLocalIp.ifBlank { it.localIp },
                    firmwareVersion = j.optString("fw_version", j.optString("firmware_version", it.firmwareVersion))
                )
            }
            // In the BLE branch, state and light stay as the BLE frames set them; the cloud adds
            // the countdown here.
            bleFallbackReady -> {
                val lastSeenLocalIp = j.optString("local_ip", "").trim()
                it.copy(
                    connected = true,
                    availability = "BLE",
                    profile = profile,
                    hallPositionValid = hallValid,
                    positionPct = if (hallValid == false && profile.equals("hall", true)) null else it.positionPct,
                    autoCloseSeconds = remaining,
                    autoCloseEnabled = autoClose ?: it.autoCloseEnabled,
                    statusMessage = "",
                    transport = "BLE",
                    localIp = lastSeenLocalIp.ifBlank { it.localIp },
                    firmwareVersion = j.optString("fw_version", j.optString("firmware_version", it.firmwareVersion))
                )
            }
            else -> {
                // The cloud branch writes the fully reconciled state. An offline controller shows
                // BLE_SEARCH with connected false. commandPending holds while the server or the
                // optimistic lock reports pending. Repeat STOP needs the controller online and a
                // new sample.
                val effectiveState = if (controllerOnline) availability else "BLE_SEARCH"
                val lastSeenLocalIp = j.optString("local_ip", "").trim()
                it.copy(
                    connected = controllerOnline,
                    availability = effectiveState,
                    state = displayState,
                    profile = profile,
                    hallPositionValid = hallValid,
                    light = displayLight,
                    positionPct = pct,
                    autoCloseSeconds = remaining,
                    autoCloseEnabled = autoClose ?: it.autoCloseEnabled,
                    lastError = error,
                    statusMessage = if (!controllerOnline) "Контроллер офлайн, ищу Bluetooth…" else "",
                    commandPending = serverPending || optimisticState != null,
                    repeatStopReady = controllerOnline && cloudRepeatStopReady,
                    transport = if (!controllerOnline) "BLE_SEARCH_CONTROLLER" else "CLOUD",
                    localIp = lastSeenLocalIp.ifBlank { it.localIp },
                    firmwareVersion = j.optString("fw_version", j.optString("firmware_version", it.firmwareVersion))
                )
            }
        }
    }
    }

    // Sends a request to the cloud service over the default network. Trailing slashes are removed
    // from the base before the path is appended, so "base/" + "/api/x" gives "base/api/x".
    // Timeouts are 2500 ms connect and 3000 ms read, and the bearer header is set only for a
    // non-blank token. Error statuses and empty bodies are handled as in localJson.
    private fun httpJson(
        base: String,
        method: String,
        path: String,
        bearer: String?,
        body: String?
    ): JSONObject {
        val url = URL(base.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 2500
            readTimeout = 3000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            if (!bearer.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $bearer")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                conn.outputStream.use { os ->
                    os.write(body.toByteArray(Charsets.UTF_8))
                }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) throw HttpStatusException(code, text.take(200))
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    private fun connectMqtt(current: GateSettings) {
                cloudMode = false
                val scheme = if (current.tls) "ssl" else "tcp"
                val serverUri = "$scheme://${current.host}:${current.port}"
                baseTopic = "gatecontroller/${current.deviceId.trim()}"

                try {
                    val persistence = MemoryPersistence()
                    val clientId = "gateapp-${UUID.randomUUID().toString().replace("-", "").take(12)}"
                    val asyncClient = MqttAsyncClient(serverUri, clientId, persistence)
                    client = asyncClient
                    asyncClient.setCallback(object : MqttCallbackExtended {
                        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                            update { it.copy(connected = true, statusMessage = "") }
                            subscribeAll(asyncClient)
                        }

                        override fun connectionLost(cause: Throwable?) {
                            update {
                                it.copy(
                                    connected = false,
                                    statusMessage = cause?.message ?: ""
                                )
                            }
                        }

                        override fun messageArrived(topic: String, message: MqttMessage) {
                            consume(topic, String(message.payload, Charsets.UTF_8))
                        }

                        override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
                    })

                    val options = MqttConnectOptions().apply {
                        isAutomaticReconnect = true
                        isCleanSession = true
                        connectionTimeout = 10
                        keepAliveInterval = 30
                        if (current.username.isNotBlank()) userName = current.username
                        if (current.password.isNotBlank()) password = current.password.toCharArray()
                        // init(null, null, null) uses the platform's default key and trust
                        // managers, so the broker certificate is checked against the system trust
                        // store.
                        if (current.tls) {
                            socketFactory = SSLContext.getInstance("TLS").apply {
                                init(null, null, null)
                            }.socketFactory
                        }
                    }

                    // connected stays false until onSuccess or connectComplete runs.
                    update { it.copy(connected = false, statusMessage = "") }
                    asyncClient.connect(options, null, object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            update { it.copy(connected = true, statusMessage = "") }
                            subscribeAll(asyncClient)
                        }

                        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                            update {
                                it.copy(
                                    connected = false,
                                    statusMessage = exception?.message ?: "Ошибка подключения"
                                )
                            }
                        }
                    })
                } catch (t: Exception) {
                    update {
                        it.copy(
                            connected = false,
                            statusMessage = t.message ?: t.javaClass.simpleName
                        )
                    }
                }
    }

    // Subscribes to every subtopic at QoS 1 and asks the controller for its status, so the
    // snapshot fills without waiting for the next change. Runs after each successful connect or
    // reconnect.
    private fun subscribeAll(asyncClient: MqttAsyncClient) {
                try {
                    asyncClient.subscribe("$baseTopic/#", 1)
                    publishCommand("request-status")
                } catch (t: Exception) {
                    update {
                        it.copy(
                            statusMessage = t.message ?: "Ошибка подписки"
                        )
                    }
                }
    }

    // Entry point for UI commands. In cloud mode the order is a fresh LAN, then a reachable cloud,
    // then BLE, except that status requests skip the LAN. Example: with the LAN fresh, "open" goes
    // straight to the controller, while "request-status" goes to publishCloudCommand when the
    // cloud is reachable and only triggers an immediate poll.
    fun publishCommand(command: String) {
                if (cloudMode) {
                    val lanReady = isLanFresh()
                    if (lanReady && command.lowercase().replace('-', '_') != "request_status") {
                        publishLocalCommand(command)
                    } else if (cloudReachable) {
                        publishCloudCommand(command)
                    } else {
                        publishBleCommand(command)
                    }
                } else {
                    publishMqttCommand(command)
                }
    }

    // Starts a manual hall recovery jog. It is allowed only with the hall profile, an explicitly
    // invalid position and a connection, and any previous jog is stopped first. The command is
    // sent at once and then resent every 1400 ms while this jog's token and action are current.
    // Send failures only set a status message, and the heartbeat keeps sending.
    fun startRecoveryJog(direction: String) {
        val localReady = snapshot.profile.equals("hall", true) &&
            snapshot.hallPositionValid == false &&
            snapshot.connected
        if (!localReady) {
            update {
                it.copy(statusMessage = "Ручное восстановление сейчас недоступно")
            }
            return
        }
        stopRecoveryJog()
        val command = if (direction.equals("OPEN", ignoreCase = true)) "HALL_JOG_OPEN" else "HALL_JOG_CLOSE"
        // Positive 31-bit token identifying this jog session
        val token = (System.currentTimeMillis() and 0x7fff_ffffL).coerceAtLeast(1L)
        val executor = recoveryExecutor
        if (executor == null) {
            update { it.copy(statusMessage = "Нет канала управления") }
            return
        }
        recoveryJogToken = token
        recoveryJogAction = command
        update {
            it.copy(
                lastEvent = if (command.endsWith("OPEN"))
                    "Удержание: открывать" else "Удержание: закрывать",
                statusMessage = ""
            )
        }
        // The first send and every heartbeat run on the single recovery thread, so sends never
        // overlap and run in order.
        executor.execute {
            runCatching { sendRecoveryWire(command, token) }
                .onFailure { ex ->
                    update { state -> state.copy(statusMessage = ex.message ?: "Не удалось начать ручное движение") }
                }
        }
        recoveryHeartbeat = executor.scheduleAtFixedRate({
            if (recoveryJogToken == token && recoveryJogAction == command) {
                runCatching { sendRecoveryWire(command, token) }
                    .onFailure { ex ->
                        update { state -> state.copy(statusMessage = ex.message ?: "Нет связи при ручном движении") }
                    }
            }
        }, 1400, 1400, TimeUnit.MILLISECONDS)
    }

    // Ends a jog. Token and action are cleared so later heartbeat ticks skip sending, and the
    // future is cancelled without interrupting a send in progress. JOG_STOP is then sent with the
    // ended jog's token. With no active jog (token 0), nothing is sent.
    fun stopRecoveryJog() {
        val token = recoveryJogToken
        recoveryJogToken = 0L
        recoveryJogAction = ""
        recoveryHeartbeat?.cancel(false)
        recoveryHeartbeat = null
        if (token <= 0L) return
        val executor = recoveryExecutor ?: return
        executor.execute {
            runCatching { sendRecoveryWire("HALL_JOG_STOP", token) }
                .onFailure { ex ->
                    update { state -> state.copy(statusMessage = ex.message ?: "СТОП: нет подтверждения") }
                }
        }
    }

    // Sets the hall zero position over the LAN. It is valid only with the hall profile and
    // hallPositionValid explicitly false; null does not qualify. Any jog is stopped first, and
    // JOG_STOP and SET_ZERO run in that order on the recovery thread. After success, both pollers
    // run at once so the new position shows quickly.
    fun setRecoveryZero(callback: (Boolean, String) -> Unit) {
        if (!snapshot.profile.equals("hall", ignoreCase = true) || snapshot.hallPositionValid != false) {
            main.post { callback(false, "Нулевое положение сейчас не требуется") }
            return
        }
        stopRecoveryJog()
        val executor = recoveryExecutor
        if (executor == null) {
            main.post { callback(false, "Нет канала управления") }
            return
        }
        executor.execute {
            try {
                sendRecoveryWire("HALL_SET_ZERO", null)
                main.post { callback(true, "Команда «Задать 0» передана") }
                localExecutor?.execute { pollLocalSafe() }
                cloudExecutor?.execute { pollCloudSafe() }
            } catch (error: Exception) {
                main.post { callback(false, error.message ?: "Не удалось задать 0") }
            }
        }
    }

    // Recovery commands use only the LAN. A stale LAN or an unknown IP throws with a user-facing
    // message, which the callers show.
    private fun sendRecoveryWire(command: String, jogToken: Long?) {
        if (!isLanFresh()) {
            throw IllegalStateException("Для восстановления подключитесь к домашней Wi-Fi сети ворот")
        }
        val ip = snapshot.localIp.trim()
        if (ip.isBlank()) throw IllegalStateException("Не найден адрес ворот в домашней сети")
        localHallAction(ip, command, jogToken)
    }

    // Posts a form-encoded action to /api/hall/action. Example: HALL_JOG_OPEN with token 12345
    // sends "action=JOG_OPEN&token=12345", and HALL_SET_ZERO sends "action=SET_ZERO". A non-2xx
    // status throws HttpStatusException with up to 160 characters. A 2xx reply with ok false
    // throws its error text, and a non-JSON 2xx reply throws from the parser.
    private fun localHallAction(ip: String, command: String, jogToken: Long?) {
        val action = when (command) {
            "HALL_JOG_OPEN" -> "JOG_OPEN"
            "HALL_JOG_CLOSE" -> "JOG_CLOSE"
            "HALL_JOG_STOP" -> "JOG_STOP"
            "HALL_SET_ZERO" -> "SET_ZERO"
            else -> throw IllegalArgumentException("Неизвестная команда восстановления")
        }
        val url = URL("http://$ip/api/hall/action")
        val connection = (wifiLan()?.network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.apply {
            requestMethod = "POST"
            connectTimeout = 650
            readTimeout = 900
            useCaches = false
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            setRequestProperty("Connection", "close")
        }
        try {
            val body = buildString {
                append("action=").append(action)
                if (jogToken != null) append("&token=").append(jogToken)
            }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw HttpStatusException(status, response.take(160))
            if (response.isNotBlank()) {
                val json = JSONObject(response)
                if (json.has("ok") && !json.optBoolean("ok")) {
                    throw IllegalStateException(json.optString("error", "Команда отклонена"))
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    // Sends a gate command straight to the controller; commands with no LAN action are forwarded
    // to the cloud. The shown state changes before the request, and the saved rollback copy lets
    // an HTTP rejection restore state and light. Network failures keep the optimistic value, and a
    // poll plus the TTL settle it.
    private fun publishLocalCommand(command: String) {
        val ip = snapshot.localIp.trim()
        if (ip.isBlank()) return
        val normalized = command.lowercase().replace('-', '_')
        val action = when (normalized) {
            "open" -> "OPEN"
            "close" -> "CLOSE"
            "stop" -> "STOP"
            "wicket" -> "WICKET"
            "light" -> "LIGHT"
            "reset_error" -> "RESET_ERROR"
            else -> {
                publishCloudCommand(command)
                return
            }
        }

        // A second start tap while the gate is moving or a command is pending is ignored.
        val isStartMotion = action == "OPEN" || action == "CLOSE" || action == "WICKET"
        if (isStartMotion && (snapshot.commandPending || snapshot.isMoving)) {
            update { it.copy(statusMessage = "Повторное нажатие проигнорировано", lastError = "") }
            return
        }

        // A repeated light tap while the previous light command is unconfirmed is ignored.
        if (action == "LIGHT" && optimisticLight != null) return

        // Captured before any optimistic change, so a rollback restores the values shown before
        // the tap.
        val rollback = snapshot
        val expectedState = when (action) {
            "OPEN" -> "OPENING"
            "CLOSE" -> "CLOSING"
            "WICKET" -> "WICKET_OPENING"
            "STOP" -> "STOPPED"
            else -> null
        }
        // Toggles from the shown value: ON becomes OFF, and anything else becomes ON.
        val expectedLight = if (action == "LIGHT") {
            if (snapshot.light.uppercase(Locale.ROOT) == "ON") "OFF" else "ON"
        } else null

        // STOP clears the motion record, so a later moving status makes repeat STOP ready at once.
        // Start commands record the expected motion for the 700 ms rule.
        if (action == "STOP") clearMotionStart() else expectedState?.let { markMotionStart(it) }

        expectedState?.let {
            optimisticState = it
            optimisticStateSinceMs = SystemClock.elapsedRealtime()
            update {
                it.copy(
                    state = expectedState,
                    statusMessage = if (action == "STOP") "LAN: STOP" else "LAN: $action",
                    lastError = "",
                    commandPending = true,
                    repeatStopReady = false
                )
            }
        }
        expectedLight?.let {
            optimisticLight = it
            optimisticLightSinceMs = SystemClock.elapsedRealtime()
            update { it.copy(light = expectedLight, statusMessage = "LAN: LIGHT", lastError = "") }
        }
        // Without the command executor, the optimistic value stays until it is confirmed or the
        // TTL expires.
        val executor = commandExecutor ?: return
        executor.execute {
            try {
                // The action goes as a query parameter with no body, for example POST
                // /api/command?cmd=OPEN. Success triggers an immediate LAN poll to confirm it.
                localJson(ip, "POST", "/api/command?cmd=$action", null)
                localExecutor?.execute { pollLocalSafe() }
            } catch (error: HttpStatusException) {
                expectedState?.let {
                    optimisticState = null
                    optimisticStateSinceMs = 0L
                    val prefix = if (action == "STOP") "STOP отклонён: " else "Команда отклонена: "
                    update { current ->
                        current.copy(state = rollback.state, lastError = prefix + error.status, commandPending = false)
                    }
                }
                expectedLight?.let {
                    optimisticLight = null
                    optimisticLightSinceMs = 0L
                    update { current -> current.copy(light = rollback.light, lastError = "Команда света отклонена: ${error.status}") }
                }
            } catch (error: Exception) {
                update {
                    it.copy(
                        lastError = if (action == "STOP") {
                            "STOP: жду подтверждение контроллера"
                        } else {
                            "Локальная команда: жду подтверждение контроллера"
                        }
                    )
                }
                localExecutor?.execute { pollLocalSafe() }
            }
        }
    }

  // Sends a command through the cloud service; status requests only trigger an immediate poll.
  // Unknown commands are sent upper-cased, so "hall-jog" becomes "HALL_JOG". Light and start
  // commands are shown optimistically before sending, with lastCloudSeen as their baseline. STOP
  // only marks the command pending, and STOPPED is shown once the server accepts it.
  private fun publishCloudCommand(command: String) {
    val settings = cloudSettings ?: return
    val token = settings.appToken
    if (token.isBlank()) return
    val normalized = command.lowercase(Locale.ROOT).replace('-', '_')
    if (normalized == "request_status" || normalized == "request/status") {
      cloudExecutor?.execute { pollCloudSafe() }
      return
    }
    val cloudCommand = when (normalized) {
      "open" -> "OPEN"
      "close" -> "CLOSE"
      "stop" -> "STOP"
      "wicket" -> "WICKET"
      "reset_error" -> "RESET_ERROR"
      "light" -> "LIGHT"
      else -> normalized.uppercase(Locale.ROOT)
    }

    val motion = setOf("OPEN", "CLOSE", "WICKET")
    val isStartMotion = cloudCommand in motion
    // Свет защищён только локальной оптимистикой, а не общим
    // commandPending: пока переключение не завершено, повтор молча игнорируется.
    if (cloudCommand == "LIGHT" && optimisticLight != null) return
    if (isStartMotion && (snapshot.commandPending || snapshot.isMoving)) {
      update { it.copy(statusMessage = "Повторное нажатие проигнорировано", lastError = "") }
      return
    }

    val beforeState = snapshot.state
    val beforeLight = snapshot.light
    val forcedLight = if (cloudCommand == "LIGHT") {
      if (snapshot.light.uppercase(Locale.ROOT) == "ON") "OFF" else "ON"
    } else null
    if (forcedLight != null) {
      optimisticLightBaseSeen = lastCloudSeen
      optimisticLight = forcedLight
      optimisticLightSinceMs = SystemClock.elapsedRealtime()
      update {
        it.copy(
          light = forcedLight,
          statusMessage = "Отправляю: LIGHT",
          lastError = ""
        )
      }
    }
    val forcedMotionState = when (cloudCommand) {
      "OPEN" -> "OPENING"
      "CLOSE" -> "CLOSING"
      "WICKET" -> "WICKET_OPENING"
      else -> null
    }
    if (cloudCommand == "STOP") clearMotionStart()
    else forcedMotionState?.let { markMotionStart(it) }
    // Optimistic state is kept until the cloud reports something newer than lastCloudSeen.
    if (forcedMotionState != null) {
      optimisticBaseSeen = lastCloudSeen
      optimisticState = forcedMotionState
      optimisticStateSinceMs = SystemClock.elapsedRealtime()
    }
    // STOP also sets commandPending, so a start tap during the send is ignored.
    if (isStartMotion || cloudCommand == "STOP") {
      update {
        it.copy(
          state = forcedMotionState ?: it.state,
          statusMessage = "Отправляю: $cloudCommand",
          lastError = "",
          commandPending = true,
          repeatStopReady = false
        )
      }
    }
    (commandExecutor ?: cloudExecutor)?.execute {
      try {
        val body = JSONObject().put("command", cloudCommand).toString()
        httpJson(settings.apiBaseUrl, "POST", "/api/app/command", token, body)
        // After acceptance, STOPPED becomes the optimistic state with the current baseline. A poll
        // with a newer last_seen and state STOPPED clears it.
        if (cloudCommand == "STOP") {
          optimisticBaseSeen = lastCloudSeen
          optimisticState = "STOPPED"
          update {
            it.copy(state = "STOPPED", statusMessage = "Команда отправлена: STOP", lastError = "")
          }
        } else {
          update {
            it.copy(
              light = (if (cloudCommand == "LIGHT") optimisticLight else null) ?: it.light,
              statusMessage = "Команда отправлена: $cloudCommand",
              lastError = ""
            )
          }
        }
        // An immediate poll confirms the command instead of waiting for the next scheduled one.
        cloudExecutor?.execute { pollCloudSafe() }
      } catch (e: HttpStatusException) {
        // Roll back the optimistic light and motion state.
        if (forcedLight != null) {
          optimisticLight = null
          optimisticLightSinceMs = 0L
          update { it.copy(light = beforeLight) }
        }
        if (forcedMotionState != null) {
          optimisticState = null
          optimisticStateSinceMs = 0L
          update { it.copy(state = beforeState, commandPending = false) }
        } else {
          update { it.copy(commandPending = false) }
        }
        // 401 and 403 also mark the phone disconnected; 409 and other statuses only set an error
        // message. The optimistic values were already rolled back above.
        val message = when (e.status) {
          401, 403 -> "Доступ этого телефона отключён"
          409 -> "Предыдущая команда ещё не принята контроллером"
          else -> "Ошибка отправки: ${e.status}"
        }
        update { it.copy(connected = if (e.status == 401 || e.status == 403) false else it.connected, lastError = message) }
      } catch (e: Exception) {
        // Non-HTTP failures roll back the same way but show the exception's message.
        if (forcedLight != null) {
          optimisticLight = null
          optimisticLightSinceMs = 0L
          update { it.copy(light = beforeLight) }
        }
        if (forcedMotionState != null) {
          optimisticState = null
          optimisticStateSinceMs = 0L
          update { it.copy(state = beforeState, lastError = e.message ?: "Ошибка отправки", commandPending = false) }
        } else {
          update { it.copy(lastError = e.message ?: "Ошибка отправки", commandPending = false) }
        }
      }
    }
  }

  // Sends a command over the BLE link; outside a motion, STOP is sent as plain STOP. The
  // optimistic state is written only after sendCommand reports success. It is not tracked in
  // optimisticState, so the next BLE frame replaces it.
  private fun publishBleCommand(command: String) {
    val normalized = command.lowercase(Locale.ROOT).replace('-', '_')
    if (normalized == "request_status" || normalized == "request/status") {
      startBleFallback()
      return
    }
    val requestedBleStop = normalized == "stop"
    // STOP по BLE отправляется как команда текущего направления движения.
    val bleCommand = if (requestedBleStop) {
      val bleState = snapshot.state.uppercase(Locale.ROOT)
      when (bleState) {
        "OPENING" -> "OPEN"
        "CLOSING" -> "CLOSE"
        "WICKET_OPENING" -> "WICKET"
        else -> "STOP"
      }
    } else when (normalized) {
      "open" -> "OPEN"
      "close" -> "CLOSE"
      "light" -> "LIGHT"
      "wicket" -> "WICKET"
      "reset_error" -> "RESET_ERROR"
      else -> normalized.uppercase(Locale.ROOT)
    }
    val bleMotion = setOf("OPEN", "CLOSE", "WICKET")
    val isStartMotion = !requestedBleStop && bleCommand in bleMotion
    if (isStartMotion && (snapshot.commandPending || snapshot.isMoving)) {
      update { it.copy(statusMessage = "Повторное нажатие проигнорировано", lastError = "") }
      return
    }
    // Without a ready link, startBleFallback is called and the command is dropped, not queued.
    if (!bleController.isReady()) {
      startBleFallback()
      update { it.copy(lastError = "Ищу контроллер по BLE…") }
      return
    }
    val optimistic = if (requestedBleStop) {
      "STOPPED"
    } else when (bleCommand) {
      "OPEN" -> "OPENING"
      "CLOSE" -> "CLOSING"
      "WICKET" -> "WICKET_OPENING"
      else -> null
    }
    // Records or clears the motion start as on the LAN path, for the 700 ms rule.
    if (requestedBleStop) clearMotionStart() else optimistic?.let { markMotionStart(it) }
    val ok = bleController.sendCommand(bleCommand)
    if (!ok) {
      update {
        it.copy(
          lastError = if (requestedBleStop) "BLE STOP не отправлен" else "BLE команда не отправлена"
        )
      }
      return
    }
    update {
      it.copy(
        state = optimistic ?: it.state,
        statusMessage = if (requestedBleStop) "BLE: STOP" else "BLE: $bleCommand",
        lastError = "",
        commandPending = isStartMotion || requestedBleStop,
        repeatStopReady = false,
        transport = "BLE"
      )
    }
  }

  // Applies a status frame from the BLE link. Missing keys keep the previous values. Each applied
  // frame clears commandPending and lastError, and repeat STOP follows the 700 ms rule for the
  // reported state.
  private fun applyBleState(json: String) {
    // Пока LAN свежий, состояние из BLE не применяем.
    if (isLanFresh()) return
    try {
      val data = JSONObject(json)
      val profile = data.optString("profile", snapshot.profile)
      val hallValid = if (data.has("hall_position_valid") && !data.isNull("hall_position_valid")) {
        data.optBoolean("hall_position_valid")
      } else snapshot.hallPositionValid
      val pct = if (profile.equals("hall", true) && hallValid == false) null
        else readControllerOpenPercent(data, snapshot.positionPct)
      val remaining = if (data.has("auto_close_remaining_s")) {
        data.optInt("auto_close_remaining_s").coerceAtLeast(0)
      } else snapshot.autoCloseSeconds
      val nextState = data.optString("state", snapshot.state)
      update {
        it.copy(
          connected = true,
          availability = "BLE",
          transport = "BLE",
          profile = profile,
          hallPositionValid = hallValid,
          state = nextState,
          light = if (data.optBoolean("light_on", it.light.equals("ON", true))) "ON" else "OFF",
          positionPct = pct,
          autoCloseSeconds = remaining,
          gateError = data.optString("error", it.gateError).trim(),
          lastError = "",
          commandPending = false,
          repeatStopReady = repeatStopReadyFor(nextState)
        )
      }
    } catch (_: Exception) {
      // Битый BLE-кадр пропускаем.
    }
  }

    // Pairs a Wi-Fi Network with its IPv4 address, so requests can be bound to that network.
    data class WifiLan(val network: Network, val address: Inet4Address)

    // Publishes to <baseTopic>/cmd/<suffix> at QoS 1, not retained, with the upper-cased command
    // as payload. Example: "reset-error" goes to cmd/reset_error with payload RESET-ERROR, and
    // "request-status" goes to cmd/request/status. Other commands have leading and trailing
    // slashes trimmed for the topic. Nothing is sent while disconnected.
    private fun publishMqttCommand(command: String) {
        val mqtt = client ?: return
        if (!mqtt.isConnected || baseTopic.isBlank()) return
        try {
            val normalizedCommand = command.lowercase(Locale.ROOT)
            val suffix = when (normalizedCommand) {
                "request-status", "request/status" -> "request/status"
                "reset-error", "reset_error" -> "reset_error"
                "wicket", "open", "close", "light" -> normalizedCommand
                else -> normalizedCommand.trim('/')
            }
            val message = MqttMessage(normalizedCommand.uppercase(Locale.ROOT).toByteArray()).apply {
                qos = 1
                isRetained = false
            }
            mqtt.publish("$baseTopic/cmd/$suffix", message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) = update { it.copy(lastEvent = "Команда отправлена: $normalizedCommand", statusMessage = "") }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) = update { it.copy(statusMessage = exception?.message ?: "Ошибка отправки") }
            })
        } catch (e: Exception) {
            update { it.copy(statusMessage = e.message ?: "Ошибка отправки") }
        }
    }

    // STOP is offered only during motion. Cloud mode uses the same LAN, cloud, BLE order as
    // publishCommand. MQTT mode publishes the command of the current direction again, so CLOSING
    // sends close; other states send nothing.
    fun stopSafely() {
        if (!snapshot.isMoving) {
            update { it.copy(statusMessage = "СТОП доступен только во время движения") }
            return
        }
        if (cloudMode) {
            when {
                isLanFresh() -> publishLocalCommand("stop")
                cloudReachable -> publishCloudCommand("stop")
                else -> publishBleCommand("stop")
            }
            return
        }
        when (snapshot.state.uppercase(Locale.ROOT)) {
            "OPENING" -> publishMqttCommand("open")
            "WICKET_OPENING" -> publishMqttCommand("wicket")
            "CLOSING" -> publishMqttCommand("close")
        }
    }

    fun disconnect() {
        disconnectInternal(true)
    }

    // Tears down the session: BLE, cloud settings, optimistic state, all executors, the jog
    // heartbeat and the MQTT client. shutdownNow also ends the polling chains and drops queued
    // commands. Errors while closing MQTT are ignored. connect passes false, so a reconnect does
    // not emit a disconnected snapshot first.
    private fun disconnectInternal(emitStatus: Boolean) {
        cloudMode = false
        cloudReachable = false
        bleController.stop()
        cloudSettings = null
        lastCloudSeen = ""
        optimisticState = null
        optimisticBaseSeen = ""
        optimisticStateSinceMs = 0L
        optimisticLight = null
        optimisticLightSinceMs = 0L
        cloudExecutor?.shutdownNow()
        cloudExecutor = null
        localExecutor?.shutdownNow()
        localExecutor = null
        localVerified = false
        lastLocalOkMs = 0L
        commandExecutor?.shutdownNow()
        commandExecutor = null
        recoveryJogToken = 0L
        recoveryJogAction = ""
        recoveryHeartbeat?.cancel(false)
        recoveryHeartbeat = null
        recoveryExecutor?.shutdownNow()
        recoveryExecutor = null
        bleSyncExecutor?.shutdownNow()
        bleSyncExecutor = null
        bleSyncInFlight = false
        bleSyncRetryAfterMs = 0L
        val mqtt = client
        client = null
        try {
            if (mqtt?.isConnected == true) mqtt.disconnect()
            mqtt?.close()
        } catch (_: Exception) {
        }
        baseTopic = ""
        clearMotionStart()
        if (emitStatus) {
            update {
                it.copy(
                    connected = false,
                    repeatStopReady = false,
                )
            }
        }
    }

    // Handles one MQTT message. A payload starting with "{" is parsed as status JSON on any topic,
    // and then the topic suffix after <baseTopic>/ selects a field. Example: .../status/state with
    // payload OPENING sets the state and recomputes repeat STOP, and any event or events subtopic
    // sets lastEvent.
    private fun consume(topic: String, raw: String) {
        val payload = raw.trim()
        val suffix = topic.removePrefix("$baseTopic/")
        if (payload.startsWith("{")) parseStatusJson(payload)
        when (suffix) {
            "availability" -> update { it.copy(availability = payload) }
            "state", "status/state" -> update { it.copy(state = payload, repeatStopReady = repeatStopReadyFor(payload)) }
            "profile", "status/profile" -> update { it.copy(profile = payload) }
            "light", "status/light" -> update { it.copy(light = payload) }
            "event/error" -> update {
                it.copy(gateError = if (payload.equals("CLEARED", true)) "" else payload)
            }
            "status" -> parseStatusJson(payload)
            else -> if (suffix == "event" || suffix == "events" || suffix.startsWith("event/") || suffix.startsWith("events/")) {
                update { it.copy(lastEvent = payload) }
            }
        }
    }

    // Merges a status JSON, with missing keys keeping the old values. light_on wins over light.
    // Invalid JSON is ignored.
    private fun parseStatusJson(payload: String) {
        try {
            val j = JSONObject(payload)
            update { old ->
                old.copy(
                    availability = j.optString("availability", old.availability),
                    state = j.optString("state", old.state),
                    profile = j.optString("profile", old.profile),
                    light = when {
                        j.has("light_on") -> if (j.optBoolean("light_on")) "ON" else "OFF"
                        j.has("light") -> j.optString("light", old.light)
                        else -> old.light
                    },
                    positionPct = readControllerOpenPercent(j, old.positionPct),
                    autoCloseSeconds = readAutoCloseSeconds(j) ?: old.autoCloseSeconds,
                    gateError = if (j.has("error")) j.optString("error").trim() else old.gateError,
                    hallPositionValid = if (j.has("hall_position_valid") && !j.isNull("hall_position_valid")) j.optBoolean("hall_position_valid") else old.hallPositionValid,
                    repeatStopReady = repeatStopReadyFor(j.optString("state", old.state)),
                )
            }
        } catch (_: Exception) {
        }
    }

    // Accepts several key spellings: second keys in list order, then millisecond keys truncated to
    // whole seconds, then a nested auto_close object. Example: {"auto_close_remaining_ms": 12500}
    // gives 12, and auto_close_seconds 30 together with a millisecond key gives 30. null means
    // nothing matched, and the caller keeps the old value.
    private fun readAutoCloseSeconds(j: JSONObject): Int? {
        val secondKeys = listOf(
            "auto_close_remaining_s",
            "auto_close_seconds",
            "autoclose_remaining_s",
            "auto_close_remaining",
        )
        secondKeys.forEach { key ->
            if (j.has(key) && !j.isNull(key)) return j.optInt(key).coerceAtLeast(0)
        }
        val millisKeys = listOf(
            "auto_close_remaining_ms",
            "autoclose_remaining_ms",
        )
        millisKeys.forEach { key ->
            if (j.has(key) && !j.isNull(key)) return (j.optLong(key).coerceAtLeast(0L) / 1000L).toInt()
        }
        val nested = j.optJSONObject("auto_close")
        return when {
            nested == null -> null
            nested.has("remaining_s") -> nested.optInt("remaining_s").coerceAtLeast(0)
            nested.has("remaining_ms") -> (nested.optLong("remaining_ms").coerceAtLeast(0L) / 1000L).toInt()
            else -> null
        }
    }

    // The only write path for the snapshot. It is synchronized so concurrent read-modify-writes
    // from poll, command and callback threads are not lost. The value is captured and posted
    // inside the lock, so the listener receives the snapshots in the order they were made.
    @Synchronized
    private fun update(block: (GateSnapshot) -> GateSnapshot) {
        snapshot = block(snapshot)
        val copy = snapshot
        main.post { listener(copy) }
    }
}
