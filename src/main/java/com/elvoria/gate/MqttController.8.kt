package com.elvoria.gate

import android.os.Handler
import java.net.Inet4Address
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject

class MqttController {
    private lateinit var main: Handler

    @Volatile private lateinit var snapshot: GateSnapshot
    private var client: MqttAsyncClient? = null
    private lateinit var baseTopic: String
    private lateinit var listener: (GateSnapshot) -> Unit
    private var cloudExecutor: ScheduledExecutorService? = null
    private var localExecutor: ScheduledExecutorService? = null
    private var commandExecutor: ExecutorService? = null
    private var recoveryExecutor: ScheduledExecutorService? = null
    private var recoveryHeartbeat: ScheduledFuture<*>? = null
    private var bleSyncExecutor: ExecutorService? = null
    @Volatile private var cloudMode: Boolean = false
    @Volatile private var cloudSettings: GateSettings? = null
    @Volatile private var cloudReachable: Boolean = false
    @Volatile private var lastCloudSeen: String = ""
    @Volatile private var localVerified: Boolean = false
    @Volatile private var lastLocalOkMs: Long = 0L
    @Volatile private var optimisticState: String? = null
    @Volatile private var optimisticBaseSeen: String = ""
    @Volatile private var optimisticStateSinceMs: Long = 0L
    @Volatile private var optimisticLight: String? = null
    @Volatile private var optimisticLightSinceMs: Long = 0L
    @Volatile private var bleSyncInFlight: Boolean = false
    @Volatile private var bleSyncRetryAfterMs: Long = 0L
    @Volatile private var recoveryJogToken: Long = 0L
    @Volatile private var recoveryJogAction: String = ""
    private lateinit var bleController: BleFallbackController
    data class WifiLan(val network: android.net.Network, val address: Inet4Address)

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
            // The payload is the upper-cased command, not the topic suffix, so "reset-error" goes
            // to ".../cmd/reset_error" carrying "RESET-ERROR".
            val message = MqttMessage(normalizedCommand.uppercase(Locale.ROOT).toByteArray()).apply {
                // QoS 1 gives at-least-once delivery, and a retained command would be replayed to
                // every later subscriber.
                qos = 1
                isRetained = false
            }
            // The result arrives asynchronously; both outcomes are reported only through the
            // snapshot message fields.
            mqtt.publish("$baseTopic/cmd/$suffix", message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) = update { it.copy(lastEvent = "Команда отправлена: $normalizedCommand", message = "") }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) = update { it.copy(message = exception?.message ?: "Ошибка отправки") }
            })
        } catch (e: Exception) {
            update { it.copy(message = e.message ?: "Ошибка отправки") }
        }
    }

    fun stopSafely() {
        if (!snapshot.isMoving) {
            update { it.copy(message = "СТОП доступен только во время движения") }
            return
        }
        // In cloud mode the channel order is a fresh LAN first, then the cloud, then BLE.
        if (cloudMode) {
            when {
                isLanFresh() -> publishLocalCommand("stop")
                cloudReachable -> publishCloudCommand("stop")
                else -> publishBleCommand("stop")
            }
            return
        }
        // Outside cloud mode, stop is sent as the same command that started the current movement;
        // any other state sends nothing.
        when (snapshot.state.uppercase(Locale.ROOT)) {
            "OPENING" -> publishMqttCommand("open")
            "WICKET_OPENING" -> publishMqttCommand("wicket")
            "CLOSING" -> publishMqttCommand("close")
        }
    }

    fun disconnect() {
        disconnectInternal(true)
    }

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
        // The field is cleared before disconnecting so publishMqttCommand returns early instead of
        // publishing on a closing client.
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
                    hasMovingHint = false,
                )
            }
        }
    }


    private fun consume(topic: String, raw: String) {
        val payload = raw.trim()
        // A topic without the base prefix stays whole and matches none of the branches below.
        val suffix = topic.removePrefix("$baseTopic/")
        // Any JSON payload is read as a status object, whatever its topic.
        if (payload.startsWith("{")) parseStatusJson(payload)
        when (suffix) {
            "availability" -> update { it.copy(availability = payload) }
            "state", "status/state" -> update {
                val optimisticForState = repeatStopReadyFor(payload)
                it.copy(state = payload, hasMovingHint = optimisticForState)
            }
            "profile", "status/profile" -> update { it.copy(profile = payload) }
            "light", "status/light" -> update { it.copy(light = payload) }
            "event/error" -> update {
                // "CLEARED", in any case, empties the error rather than being stored as one.
                it.copy(gateError = if (payload.equals("CLEARED", true)) "" else payload)
            }
            "status" -> parseStatusJson(payload)
            else -> if (suffix == "event" || suffix == "events" || suffix.startsWith("event/") || suffix.startsWith("events/")) {
                update { it.copy(lastEvent = payload) }
            }
        }
    }

    private fun parseStatusJson(payload: String) {
        try {
            val j = JSONObject(payload)
            update { old ->
                val stateForMovement = j.optString("state", old.state)
                val movementHint = repeatStopReadyFor(stateForMovement)
                old.copy(
                    availability = j.optString("availability", old.availability),
                    state = j.optString("state", old.state),
                    profile = j.optString("profile", old.profile),
                    light = when {
                        // A boolean "light_on" takes priority over a textual "light".
                        j.has("light_on") -> if (j.optBoolean("light_on")) "ON" else "OFF"
                        j.has("light") -> j.optString("light", old.light)
                        else -> old.light
                    },
                    positionPct = readControllerOpenPercent(j, old.positionPct),
                    autoCloseSeconds = readAutoCloseSeconds(j) ?: old.autoCloseSeconds,
                    gateError = if (j.has("error")) j.optString("error").trim() else old.gateError,
                    hallPositionValid = if (j.has("hall_position_valid") && !j.isNull("hall_position_valid")) j.optBoolean("hall_position_valid") else old.hallPositionValid,
                    hasMovingHint = movementHint,
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns null when no known key is present, so the caller keeps the previous value.
     */
    private fun readAutoCloseSeconds(j: JSONObject): Int? {
        val secondKeys = listOf(
            "auto_close_remaining_s",
            "auto_close_seconds",
            "autoclose_remaining_s",
            "auto_close_remaining",
        )
        // Second-based keys win over millisecond keys, and the first present key in list order is
        // used. Negative values clamp to 0.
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
            // Inside "auto_close", "remaining_s" is checked before "remaining_ms".
            nested.has("remaining_s") -> nested.optInt("remaining_s").coerceAtLeast(0)
            nested.has("remaining_ms") -> (nested.optLong("remaining_ms").coerceAtLeast(0L) / 1000L).toInt()
            else -> null
        }
    }

    /**
     * Synchronized so concurrent callbacks cannot lose each other's read-modify-write of the
     * snapshot.
     */
    @Synchronized
    private fun update(block: (GateSnapshot) -> GateSnapshot) {
        snapshot = block(snapshot)
        // The snapshot is captured now, so each posted listener call sees this update even if
        // later ones land before it runs.
        val copy = snapshot
        main.post { listener(copy) }
    }
}
