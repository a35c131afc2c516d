package com.elvoria.gate

import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// Local-network handling of MqttController: probing a device on the Wi-Fi subnet,
// discovering the controller, resolving its web address, polling it and applying its status.
// Members used here but declared in other parts of the class:
//   private fun wifiLan(): WifiLan?
//   private fun isWifiTransport(): Boolean
//   private fun repeatStopReadyFor(realState: String, nowMs: Long): Boolean
//   private fun readControllerOpenPercent(j: JSONObject, fallback: Int?): Int?
//   private fun localJson(ip: String, method: String, path: String, body: String?): JSONObject
//   private fun update(block: (GateSnapshot) -> GateSnapshot)
//   private class WifiLan
class MqttController {
    private val optimisticTtlMs = 4500L
    private val localDiscoveryRetryMs = 5000L
    private val localDownAfterMs = 5000L
    private val main = Handler(Looper.getMainLooper())
    private var commandExecutor: ExecutorService? = null

    @Volatile private var snapshot = GateSnapshot()
    @Volatile private var optimisticState: String? = null
    @Volatile private var optimisticStateSinceMs: Long = 0L
    @Volatile private var optimisticLight: String? = null
    @Volatile private var optimisticLightSinceMs: Long = 0L
    @Volatile private var lastLocalOkMs: Long = 0L
    @Volatile private var localVerified: Boolean = false
    @Volatile private var lastLocalDiscoveryMs: Long = 0L
    @Volatile private var localDiscoveryInFlight: Boolean = false
    @Volatile private var cloudSettings: GateSettings? = null

    private fun probeLocalDevice(
        ip: String,
        expectedDeviceId: String,
        network: Network?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Boolean {
        // A blank id would match any device reporting no device_id, so blank is rejected outright.
        if (expectedDeviceId.isBlank()) return false
        var c: HttpURLConnection? = null
        return try {
            val url = URL("http://$ip/api/status")
            // Binding to the Wi-Fi Network keeps the request on that network instead of the
            // default route.
            c = ((network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection).apply {
                requestMethod = "GET"
                this.connectTimeout = connectTimeoutMs
                this.readTimeout = readTimeoutMs
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
            }
            val code = c!!.responseCode
            if (code !in 200..299) return false
            val text = c!!.inputStream.bufferedReader().use { it.readText() }
            // expectedDeviceId must already be trimmed and upper-cased with Locale.ROOT, as the
            // callers do, or no device can match.
            JSONObject(text).optString("device_id", "").trim().uppercase(Locale.ROOT) == expectedDeviceId
        } catch (_: Exception) {
            false
        } finally {
            c?.disconnect()
        }
    }

    private fun discoverLocalController(expectedDeviceId: String, force: Boolean = false): String? {
        if (expectedDeviceId.isBlank() || !isWifiTransport()) return null
        val now = SystemClock.elapsedRealtime()
        synchronized(this) {
            // A scan already running in another call is never waited for; the last known address
            // (or null) is returned instead.
            if (localDiscoveryInFlight) return snapshot.localIp.trim().takeIf { it.isNotBlank() }
            // Unforced scans run at most once per localDiscoveryRetryMs (5000 ms); the timestamp
            // is taken before the scan, so a failed scan also starts the window.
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
                // The whole scan is capped at 4500 ms. With 32 threads, 253 hosts need 8 waves of
                // up to about 840 ms (320 ms connect plus 520 ms read), so late hosts may never be
                // probed before the deadline.
                val deadline = SystemClock.elapsedRealtime() + 4500L
                // The first non-blank result wins. Once something is found, or the deadline or a
                // poll timeout is hit, the remaining iterations do nothing.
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
                // shutdownNow interrupts probes still running, so a found address or a timeout
                // does not wait for the rest.
                pool.shutdownNow()
            }
        } finally {
            // Cleared in finally so that an early return (no Wi-Fi LAN) or an exception cannot
            // leave later scans blocked.
            localDiscoveryInFlight = false
        }
    }

    fun resolveLocalWebIp(callback: (String?) -> Unit) {
        val lan = wifiLan()
        if (lan == null) { main.post { callback(null) }; return }
        val exec = commandExecutor ?: run { main.post { callback(null) }; return }
        exec.execute {
            val expected = cloudSettings?.deviceId?.trim()?.uppercase(Locale.ROOT).orEmpty()
            val known = snapshot.localIp.trim()
            // The known address is rechecked with longer timeouts (1200/1600 ms) before falling
            // back to a full scan.
            var found = if (known.isNotBlank() && probeLocalDevice(known, expected, lan.network, connectTimeoutMs = 1200, readTimeoutMs = 1600)) known else null
            // force bypasses the retry window. The scan still returns early if another scan is in
            // flight.
            if (found == null) found = discoverLocalController(expected, force = true)
            if (!found.isNullOrBlank()) {
                val ip: String = found
                update { it.copy(localIp = ip) }
                try {
                    val j = localJson(ip, "GET", "/api/status", null)
                    localVerified = true
                    lastLocalOkMs = SystemClock.elapsedRealtime()
                    applyLocalStatus(j)
                } catch (_: Exception) { }
            }
            // The callback always runs on the main thread and gets the found address even if the
            // status fetch failed.
            main.post { callback(found) }
        }
    }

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
            // A blank expected id or a mismatched device never verifies. localIp is kept.
            if (expected.isBlank() || actual != expected) {
                localVerified = false
                return
            }
            localVerified = true
            lastLocalOkMs = SystemClock.elapsedRealtime()
            applyLocalStatus(j)
        } catch (_: Exception) {
            // Failures within 5000 ms of the last success keep localVerified. With lastLocalOkMs
            // still 0, the first failure clears it at once.
            if (SystemClock.elapsedRealtime() - lastLocalOkMs > localDownAfterMs) {
                localVerified = false
                if (SystemClock.elapsedRealtime() - lastLocalDiscoveryMs > localDiscoveryRetryMs) {
                    val rediscovered = discoverLocalController(expected)
                    if (!rediscovered.isNullOrBlank()) update { it.copy(localIp = rediscovered) }
                }
            }
        }
    }

    private fun applyLocalStatus(j: JSONObject) {
        val now = SystemClock.elapsedRealtime()
        val realState = j.optString("state", snapshot.state)
        val realUpper = realState.uppercase(Locale.ROOT)
        val pendingState = optimisticState
        // A pending command counts as confirmed by its in-progress or final state, e.g. pending
        // OPENING with real OPENED.
        val stateOptimisticConfirmed = when (pendingState) {
            "OPENING" -> realUpper in setOf("OPENING", "OPENED")
            "CLOSING" -> realUpper in setOf("CLOSING", "CLOSED")
            "WICKET_OPENING" -> realUpper in setOf("WICKET_OPENING", "WICKET", "STOPPED")
            "STOPPED" -> realUpper == "STOPPED"
            else -> false
        }
        val repeatStopReady = repeatStopReadyFor(realState, now)
        // A since-time of 0 never expires. Such a pending value clears only on confirmation.
        val stateOptimisticExpired = pendingState != null && optimisticStateSinceMs > 0L && now - optimisticStateSinceMs > optimisticTtlMs
        val displayState = if (pendingState == null || stateOptimisticConfirmed || stateOptimisticExpired) {
            if (pendingState != null) { optimisticState = null; optimisticStateSinceMs = 0L }
            realState
        } else {
            pendingState
        }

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
        // An explicit JSON null is treated like a missing key and keeps the previous value.
        val hallPositionValid = if (j.has("hall_position_valid") && !j.isNull("hall_position_valid")) j.optBoolean("hall_position_valid") else snapshot.hallPositionValid
        // A hall profile with an invalid position reports no percentage rather than a stale one.
        val pct = if (profile.equals("hall", true) && hallPositionValid == false) null else readControllerOpenPercent(j, snapshot.positionPct)
        update {
            it.copy(
                state = displayState,
                profile = profile,
                hallPositionValid = hallPositionValid,
                hallCalibrated = j.optBoolean("hall_calibrated", it.hallCalibrated),
                light = displayLight,
                positionPct = pct,
                repeatStopCommandTopic = if (repeatStopReady) "${it.topicPrefix}/cmd/repeat_stop" else null,
            )
        }
    }

}
