package com.elvoria.gate

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.Inet4Address
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.json.JSONObject

/**
 * Drives one gate over the cloud service, a direct MQTT broker or a Bluetooth fallback, and
 * publishes each change as a GateSnapshot.
 */
class MqttController(
    context: Context,
    private val listener: (GateSnapshot) -> Unit,
    private val settingsChanged: (GateSettings) -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val bleController = BleFallbackController(
        context = appContext,
        onState = { json -> applyBleState(json) },
        onConnectedChanged = { ok ->
            if (ok && !isLanFresh()) {
                update {
                    it.copy(
                        connected = true,
                        deviceState = "BLE",
                        status = "",
                        transport = "BLE",
                    )
                }
            }
        },
        onError = { err ->
            if (!cloudReachable && !isLanFresh()) {
                update {
                    it.copy(
                        status = err,
                    )
                }
            }
        },
    )
    private var client: MqttAsyncClient? = null
    private var baseTopic = ""
    private var cloudExecutor: ScheduledExecutorService? = null
    private var localExecutor: ScheduledExecutorService? = null
    private var commandExecutor: ExecutorService? = null
    private var bleSyncExecutor: ExecutorService? = null
    private var recoveryExecutor: ScheduledExecutorService? = null
    private var recoveryHeartbeat: ScheduledFuture<*>? = null
    @Volatile private var recoveryJogAction = ""
    @Volatile private var recoveryJogToken = 0L
    @Volatile private var snapshot = GateSnapshot()
    @Volatile private var optimisticState: String? = null
    @Volatile private var optimisticStateSinceMs = 0L
    @Volatile private var optimisticLight: String? = null
    @Volatile private var optimisticLightSinceMs = 0L
    @Volatile private var lastCloudSeen = ""
    @Volatile private var localVerified = false
    @Volatile private var cloudMode = false
    @Volatile private var cloudSettings: GateSettings? = null
    @Volatile private var cloudReachable = false
    @Volatile private var bleProvisionedThisOnlinePeriod = false
    @Volatile private var lastMotionStartState = ""
    @Volatile private var lastMotionStartAtMs = 0L
    @Volatile private var lastLocalOkMs = 0L
    @Volatile private var lastLocalDiscoveryMs = 0L
    @Volatile private var localDiscoveryInFlight = false
    @Volatile private var optimisticBaseSeen = ""
    @Volatile private var optimisticLightBaseSeen = ""
    @Volatile private var bleSyncInFlight = false
    @Volatile private var bleSyncRetryAfterMs = 0L

    fun connect(settings: GateSettings) {
        // The previous session is torn down silently before the snapshot and reachability flags
        // are reset, so a reconnect never emits a stale disconnected state.
        disconnectInternal(notify = false)
        snapshot = GateSnapshot()
        cloudReachable = false
        bleProvisionedThisOnlinePeriod = false
        bleController.stop()
        // Cloud mode needs a service URL, a device identity and at least one credential.
        val hasCloudSettings = settings.apiBaseUrl.isNotBlank() &&
            (settings.deviceId.isNotBlank() || settings.inviteToken.isNotBlank() || settings.deviceKey.isNotBlank()) &&
            (settings.deviceKey.isNotBlank() || settings.appToken.isNotBlank() || settings.inviteToken.isNotBlank())
        // Cloud settings win even when a broker host is also filled in.
        if (hasCloudSettings) {
            connectCloud(settings)
            return
        }
        if (settings.host.isNotBlank() && settings.deviceId.isNotBlank()) {
            connectMqtt(settings)
            return
        }

        if (settings.deviceKey.isNotBlank() && settings.apiBaseUrl.isBlank()) {
            update { it.copy(connected = false, status = "Сервис подключения ещё не настроен") }
        } else {
            update { it.copy(connected = false, status = "Введите ID устройства и ключ") }
        }
    }

    private fun connectCloud(initial: GateSettings) {
        cloudMode = true
        cloudSettings = initial
        // Each kind of work gets its own single-thread executor, so polls, commands and Bluetooth
        // syncs are serialized within their kind but never block each other.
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
        update { it.copy(connected = false, status = "Подключение…") }
        executor.execute {
            try {
                // With only an app token there is nothing to provision, so the role is refreshed
                // instead; either result replaces the cached settings and is handed to the
                // listener on the main thread.
                if (initial.deviceKey.isBlank() && initial.inviteToken.isBlank() && initial.appToken.isNotBlank()) {
                    refreshRole(initial).also { updated ->
                        cloudSettings = updated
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
                // 401 and 403 mean access was rejected, so stored Bluetooth access is cleared and
                // no Bluetooth fallback is started; any other status falls back to Bluetooth.
                if (e.status == 401) {
                    clearRevokedBleAccess()
                    update {
                        it.copy(
                            connected = false,
                            deviceState = "OFFLINE",
                            status = "Неверный ID, ключ или код подключения",
                            transport = "",
                        )
                    }
                } else if (e.status == 403) {
                    clearRevokedBleAccess()
                    update {
                        it.copy(
                            connected = false,
                            deviceState = "OFFLINE",
                            status = "Доступ этого телефона отключён",
                            transport = "",
                        )
                    }
                } else {
                    startBleFallback()
                    // The searching status is written only when Bluetooth is not ready yet, so a
                    // live Bluetooth state is not overwritten.
                    if (!bleController.isReady()) {
                        update {
                            it.copy(
                                connected = false,
                                deviceState = "BLE_SEARCH",
                                status = "Сервер недоступен, ищу Bluetooth…",
                                transport = "BLE_SEARCH_SERVER",
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                cloudReachable = false
                startBleFallback()
                if (!bleController.isReady()) {
                    update {
                        it.copy(
                            connected = false,
                            deviceState = "BLE_SEARCH",
                            status = "Сервер недоступен, ищу Bluetooth…",
                            transport = "BLE_SEARCH_SERVER",
                        )
                    }
                }
            } finally {
                // Polling is scheduled after success and failure alike, so a failed start keeps
                // retrying; the checks skip executors already shut down by a disconnect.
                if (!executor.isShutdown) {
                    scheduleNextCloudPoll(executor, 120L)
                }
                // The field is read once because a disconnect may replace or clear it between the
                // check and the call.
                val localExecutor = localExecutor
                if (localExecutor != null && !localExecutor.isShutdown) {
                    scheduleNextLocalPoll(localExecutor, 80L)
                }
            }
        }
    }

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

    private fun isWifiTransport(): Boolean {
        return wifiLan() != null
    }

    private fun isLanFresh(): Boolean {
        // Example: a local success at 10_000 ms counts as fresh up to 15_000 ms of elapsedRealtime
        // and not at 15_001; this clock is not affected by wall-clock changes.
        return localVerified && isWifiTransport() && SystemClock.elapsedRealtime() - lastLocalOkMs <= 5_000L
    }

    private fun markMotionStart(state: String) {
        // Stored upper-cased so repeatStopReadyFor compares states without regard to case.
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
        // With no start recorded for this motion, the stop is allowed at once.
        if (lastMotionStartState != real) return true
        if (lastMotionStartAtMs <= 0L) return true
        // Example: a motion started at 1_000 ms accepts a stop from 1_700 ms; at 1_699 it does
        // not.
        return nowMs - lastMotionStartAtMs >= 700L
    }

    // position_open_pct is preferred over position_pct; a missing, null or non-numeric value
    // yields the fallback. Example: 57.9 becomes 57, 120 becomes 100 and -3 becomes 0.
    private fun readControllerOpenPercent(j: JSONObject, fallback: Int?): Int? {
        val value = when {
            j.has("position_open_pct") && !j.isNull("position_open_pct") -> j.optDouble("position_open_pct")
            j.has("position_pct") && !j.isNull("position_pct") -> j.optDouble("position_pct")
            else -> return fallback
        }
        if (!value.isFinite()) return fallback
        return value.toInt().coerceIn(0, 100)
    }

    // Reschedules itself every 80 ms while motion, a pending command or an optimistic value is
    // live, otherwise every 180 ms, and stops once the executor is shut down.
    private fun scheduleNextLocalPoll(executor: ScheduledExecutorService, delayMs: Long) {
        executor.schedule({
            if (executor.isShutdown) return@schedule
            pollLocalSafe()
            if (!executor.isShutdown) {
                val live = snapshot.moving || snapshot.commandPending || optimisticState != null || optimisticLight != null
                scheduleNextLocalPoll(executor, if (live) 80L else 180L)
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun currentWifiIpv4(): Inet4Address? {
        val lan = wifiLan()
        return lan?.address
    }

}
