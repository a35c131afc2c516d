package com.elvoria.gate

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class MqttController(
    private val context: Context,
    private val onSnapshot: (GateSnapshot) -> Unit,
    private val diag: (String) -> Unit,
    private val settingsChanged: (GateSettings) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs the key uploads in order; after it is set to null, syncs are skipped.
     */
    private var bleSyncExecutor: ExecutorService? = Executors.newSingleThreadExecutor()
    private val bleController = BleFallbackController(context, { snapshot }, { update(it) }, diag)

    @Volatile private var cloudSettings: GateSettings? = null
    @Volatile private var snapshot = GateSnapshot()
    @Volatile private var lastCloudSeen = ""
    @Volatile private var cloudReachable = false
    @Volatile private var bleProvisionedThisOnlinePeriod = false
    @Volatile private var bleSyncInFlight = false
    @Volatile private var bleSyncRetryAfterMs = 0L
    @Volatile private var optimisticState: String? = null
    @Volatile private var optimisticBaseSeen = ""
    @Volatile private var optimisticStateSinceMs = 0L
    @Volatile private var optimisticLight: String? = null
    @Volatile private var optimisticLightSinceMs = 0L

    private fun syncBleSecret(s: GateSettings): GateSettings {
        if (s.appToken.isBlank()) return s
        val secret = if (s.bleSecret.isBlank()) {
            // 32 random bytes written as 64 lowercase hex characters.
            ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } else s.bleSecret
        httpJson(s.apiBaseUrl, "POST", "/api/app/command", s.appToken, JSONObject().put("command", "BLE_SETUP").put("ble_key", secret).toString())
        // Returns s itself when the secret already existed, so the caller only reports a newly
        // generated secret.
        return if (secret == s.bleSecret) s else s.copy(bleSecret = secret)
    }

    private fun syncBleSecretAsync(s: GateSettings) {
        // Without a token there is nothing to send; the other two flags stop repeated sends within
        // one online period and a second queued send.
        if (s.appToken.isBlank() || bleProvisionedThisOnlinePeriod || bleSyncInFlight) return
        val now = System.currentTimeMillis()
        if (now < bleSyncRetryAfterMs) return
        val queue = bleSyncExecutor ?: return
        // Set before queuing so the next poll returns early instead of adding a duplicate task.
        bleSyncInFlight = true
        try {
            queue.execute {
            try {
                val synced = syncBleSecret(s)
                cloudSettings = synced
                bleProvisionedThisOnlinePeriod = true
                bleSyncRetryAfterMs = 0L
                // Settings listeners are called on the main thread.
                if (synced != s) main.post { settingsChanged(synced) }
            } catch (_: Exception) {
                bleProvisionedThisOnlinePeriod = false
                // Failure backs off for 10 s of wall-clock time, e.g. a failure at 1_000 ms blocks
                // retries until 11_000 ms.
                bleSyncRetryAfterMs = System.currentTimeMillis() + 10_000L
            } finally {
                bleSyncInFlight = false
            }
            }
        } catch (_: Exception) {
            // The executor rejected the task; the in-flight flag is reset here, since the task's
            // finally block will not run.
            bleSyncInFlight = false
            bleProvisionedThisOnlinePeriod = false
            bleSyncRetryAfterMs = System.currentTimeMillis() + 10_000L
        }
    }

    private fun startBleFallback() {
        val s = cloudSettings ?: return
        if (s.bleSecret.isBlank()) return
        bleController.start(s.deviceId, s.bleSecret)
    }

    /**
     * BLE is stopped even without settings; blanking the secret makes startBleFallback return
     * early with the revoked key.
     */
    private fun clearRevokedBleAccess() {
        bleController.stop()
        val s = cloudSettings ?: return
        if (s.bleSecret.isBlank()) return
        val cleared = s.copy(bleSecret = "")
        cloudSettings = cleared
        main.post { settingsChanged(cleared) }
    }

    private fun pollCloudSafe() {
    // Сервер недоступен: переходим на LAN, если он свежий, иначе на Bluetooth.
    try {
        pollCloud()
    } catch (e: HttpStatusException) {
        cloudReachable = false
        // 401 and 403 mean this phone's access was withdrawn, so neither LAN nor Bluetooth is
        // tried.
        if (e.status == 401 || e.status == 403) {
            clearRevokedBleAccess()
            update {
                it.copy(
                    online = false,
                    statusText = "Доступ этого телефона отключён",
                    source = ""
                )
            }
        } else if (isLanFresh()) {
            bleController.stop()
            update { it.copy(online = true, state = "ONLINE", source = "LAN", statusText = "") }
        } else {
            startBleFallback()
            if (bleController.isReady()) {
                update { it.copy(online = true, state = "BLE", source = "BLE", statusText = "") }
            } else {
                update {
                    it.copy(
                        online = false,
                        state = "BLE_SEARCH",
                        statusText = "Сервер недоступен, ищу Bluetooth…",
                        source = "BLE_SEARCH_SERVER"
                    )
                }
            }
        }
    } catch (_: Exception) {
        // Any other failure uses the same order as non-auth HTTP errors: fresh LAN first, then
        // Bluetooth.
        cloudReachable = false
        if (isLanFresh()) {
            bleController.stop()
            update { it.copy(online = true, state = "ONLINE", source = "LAN", statusText = "") }
        } else {
            startBleFallback()
            if (bleController.isReady()) {
                update { it.copy(online = true, state = "BLE", source = "BLE", statusText = "") }
            } else {
                update {
                    it.copy(
                        online = false,
                        state = "BLE_SEARCH",
                        statusText = "Сервер недоступен, ищу Bluetooth…",
                        source = "BLE_SEARCH_SERVER"
                    )
                }
            }
        }
    }
}


    private fun pollCloud() {
        val s = cloudSettings ?: return
        if (s.appToken.isBlank()) return
        val j = httpJson(s.apiBaseUrl, "GET", "/api/app/state", s.appToken, null)
        val availability = j.optString("availability", "OFFLINE").uppercase()
        val error = j.optString("last_error", "").trim()
        val profile = j.optString("profile", snapshot.profile)
        val hallValid = if (j.has("hall_position_valid") && !j.isNull("hall_position_valid")) j.optBoolean("hall_position_valid") else snapshot.hallPositionValid
        // hallValid may be null; only an explicit false hides the percentage for the hall profile.
        val pct = if (profile.equals("hall", true) && hallValid == false) null else readControllerOpenPercent(j, null)
        // Negative seconds are clamped, e.g. -3 becomes 0; a missing or JSON null value gives
        // null.
        val remaining = if (j.has("auto_close_remaining_s") && !j.isNull("auto_close_remaining_s")) j.optInt("auto_close_remaining_s").coerceAtLeast(0) else null

        val autoEnabledTxt = j.optString("auto_close_status", "").trim().uppercase()
        // Unknown text gives null, and the update keeps the previous autoCloseEnabled.
        val autoClose = when (autoEnabledTxt) {
            "ENABLED", "ON", "TRUE" -> true
            "DISABLED", "OFF", "FALSE" -> false
            else -> null
        }
        val seen = j.optString("last_seen", "")
        val serverPending = j.optBoolean("motion_command_pending", false)
        val realState = j.optString("state", snapshot.state)
        // Elapsed realtime keeps running through sleep and ignores wall-clock changes, so the 4.5
        // s optimistic timeouts below cannot be cut short or stretched by a clock adjustment.
        val now = SystemClock.elapsedRealtime()
        // Два независимых lock-а:
        // 1) serverPending — сервер сообщает, что команда ещё ждёт контроллер;
        // 2) optimisticState — телефон только что нажал и ждёт подтверждения состояния.
        // Пока last_seen не сдвинулся с момента нажатия, состояние с сервера считается старым.
        val pendingState = optimisticState
        val realStateUpper = realState.uppercase()
        // The state lock only applies while a press recorded a non-blank last_seen; otherwise any
        // server sample counts as fresh.
        val commandAckedByState = pendingState != null && optimisticBaseSeen.isNotBlank()
        // A blank last_seen also counts as advanced, so a server without last_seen cannot hold the
        // optimistic state.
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
    val stateOptimisticExpired = pendingState != null && optimisticStateSinceMs > 0L && now - optimisticStateSinceMs > 4_500L
    // Example: a press at 10_000 ms with no ack is dropped at 14_501 ms or later, and the real
    // state is shown.
    val displayState = when {
        pendingState == null || realStateAcked || stateOptimisticExpired -> {
            // Clearing here also lets commandPending below report false, unless the server still
            // says motion_command_pending.
            if (pendingState != null) { optimisticState = null; optimisticStateSinceMs = 0L }
            realState
        }
        else -> pendingState
    }
    // Повторный STOP доступен только по свежему состоянию с сервера.
    val cloudRepeatStopReady = realStateSampleAdvanced && repeatStopReadyFor(realState, now)

    val realLight = j.optString("light", snapshot.light)
    val pendingLight = optimisticLight
    // Light has no last_seen gate: any matching value, case-insensitive, confirms it.
    val lightAcked = pendingLight != null && realLight.equals(pendingLight, true)
    val lightOptimisticExpired = pendingLight != null && optimisticLightSinceMs > 0L && now - optimisticLightSinceMs > 4_500L
    val displayLight = when {
        pendingLight == null || lightAcked || lightOptimisticExpired -> {
            if (pendingLight != null) { optimisticLight = null; optimisticLightSinceMs = 0L }
            realLight
        }
        else -> pendingLight
    }

    // Stored only after the comparison above, so this poll is judged against the value from the
    // press.
    lastCloudSeen = seen
    val controllerOnline = availability == "ONLINE"
    if (!controllerOnline) {
        // Признак "BLE-ключ уже отправлен" действует только пока контроллер ONLINE:
        // после возврата в ONLINE секрет из настроек телефона отправляется заново.
        bleProvisionedThisOnlinePeriod = false
    }
    // The key is sent only while the controller is ONLINE, and once per online period.
    if (controllerOnline && !bleProvisionedThisOnlinePeriod) syncBleSecretAsync(s)
    // Reachability follows the controller's availability, not just a successful HTTP reply.
    cloudReachable = controllerOnline
    // A fresh LAN link takes priority and shuts Bluetooth down; Bluetooth is started only without
    // it.
    val preferredLanOnline = isLanFresh()
    if (preferredLanOnline) {
        bleController.stop()
    } else {
        startBleFallback()
    }
    val bleFallbackReady = !preferredLanOnline && bleController.isReady()
    update {
        when {
            preferredLanOnline -> {
                val lastSeenLocalIp = j.optString("local_ip", "").trim()
                // LAN keeps the previous state, light and position; firmware prefers fw_version,
                // then firmware_version, then the old value.
                it.copy(
                    online = true,
                    state = "ONLINE",
                    profile = profile,
                    hallPositionValid = hallValid,
                    positionPct = if (hallValid == false && profile.equals("hall", true)) null else it.positionPct,
                    autoCloseEnabled = autoClose ?: it.autoCloseEnabled,
                    statusText = "",
                    source = "LAN",
                    localIp = lastSeenLocalIp.ifBlank { it.localIp },
                    firmwareVersion = j.optString("fw_version", j.optString("firmware_version", it.firmwareVersion))
                )
            }
            bleFallbackReady -> {
                val lastSeenLocalIp = j.optString("local_ip", "").trim()
                it.copy(
                    online = true,
                    state = "BLE",
                    profile = profile,
                    hallPositionValid = hallValid,
                    positionPct = if (hallValid == false && profile.equals("hall", true)) null else it.positionPct,
                    autoCloseRemainingS = remaining,
                    autoCloseEnabled = autoClose ?: it.autoCloseEnabled,
                    statusText = "",
                    source = "BLE",
                    localIp = lastSeenLocalIp.ifBlank { it.localIp },
                    firmwareVersion = j.optString("fw_version", j.optString("firmware_version", it.firmwareVersion))
                )
            }
            else -> {
                // availability equals "ONLINE" here, so the state is either ONLINE or BLE_SEARCH.
                val effectiveState = if (controllerOnline) availability else "BLE_SEARCH"
                val lastSeenLocalIp = j.optString("local_ip", "").trim()
                it.copy(
                    online = controllerOnline,
                    state = effectiveState,
                    displayState = displayState,
                    profile = profile,
                    hallPositionValid = hallValid,
                    light = displayLight,
                    positionPct = pct,
                    autoCloseRemainingS = remaining,
                    autoCloseEnabled = autoClose ?: it.autoCloseEnabled,
                    lastError = error,
                    statusText = if (!controllerOnline) "Контроллер офлайн, ищу Bluetooth…" else "",
                    commandPending = serverPending || optimisticState != null,
                    cloudRepeatStopReady = controllerOnline && cloudRepeatStopReady,
                    source = if (!controllerOnline) "BLE_SEARCH_CONTROLLER" else "CLOUD",
                    localIp = lastSeenLocalIp.ifBlank { it.localIp },
                    firmwareVersion = j.optString("fw_version", j.optString("firmware_version", it.firmwareVersion))
                )
            }
        }
    }
    }


}
