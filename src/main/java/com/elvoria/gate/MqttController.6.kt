package com.elvoria.gate

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONObject

// This file is one part of the MqttController class. It holds the recovery command path,
// the local hall action over HTTP, and the local light and motion command publishing.
// The members below are declared in the other parts and are used here:
//   private fun wifiLan(): WifiLan?
//   private fun isLanFresh(): Boolean
//   private fun markMotionStart(state: String)
//   private fun clearMotionStart()
//   private fun pollLocalSafe()
//   private fun localJson(ip: String, method: String, path: String, body: String?): JSONObject
//   private fun pollCloudSafe()
//   fun stopRecoveryJog()
//   private fun publishCloudCommand(command: String)
//   private fun update(block: (GateSnapshot) -> GateSnapshot)
//   class WifiLan
class MqttController(context: Context) {
    private var commandExecutor: ExecutorService? = null
    private var recoveryExecutor: ScheduledExecutorService? = null
    private var cloudExecutor: ScheduledExecutorService? = null
    private var localExecutor: ScheduledExecutorService? = null

    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var snapshot = GateSnapshot()

    @Volatile
    private var optimisticLight: String? = null
    @Volatile
    private var optimisticState: String? = null
    @Volatile
    private var optimisticLightSinceMs = 0L
    @Volatile
    private var optimisticStateSinceMs = 0L

    fun setRecoveryZero(callback: (Boolean, String) -> Unit) {
        // Zeroing is allowed only for the "hall" profile when hallPositionValid is exactly false.
        // A null value, meaning the validity is unknown, is refused like true.
        if (!snapshot.profile.equals("hall", ignoreCase = true) || snapshot.hallPositionValid != false) {
            main.post { callback(false, "Нулевое положение сейчас не требуется") }
            return
        }
        // Any running jog is stopped before the zero command is queued.
        stopRecoveryJog()
        val executor = recoveryExecutor
        if (executor == null) {
            main.post { callback(false, "Нет канала управления") }
            return
        }
        // The wire call blocks, so it runs on the recovery executor. Every callback is posted to
        // the main thread.
        executor.execute {
            try {
                sendRecoveryWire("HALL_SET_ZERO", null)
                main.post { callback(true, "Команда «Задать 0» передана") }
                // After a successful zero, both the local and the cloud state are re-polled so the
                // new position shows from either source.
                localExecutor?.execute { pollLocalSafe() }
                cloudExecutor?.execute { pollCloudSafe() }
            } catch (error: Exception) {
                main.post { callback(false, error.message ?: "Не удалось задать 0") }
            }
        }
    }

    private fun sendRecoveryWire(command: String, jogToken: Long?) {
        // Recovery commands go only over the home LAN and never fall back to the cloud path.
        if (!isLanFresh()) {
            throw IllegalStateException("Для восстановления подключитесь к домашней Wi-Fi сети ворот")
        }
        val ip = snapshot.localIp.trim()
        if (ip.isBlank()) throw IllegalStateException("Не найден адрес ворот в домашней сети")
        localHallAction(ip, command, jogToken)
    }

    private fun localHallAction(ip: String, command: String, jogToken: Long?) {
        val action = when (command) {
            "HALL_JOG_OPEN" -> "JOG_OPEN"
            "HALL_JOG_CLOSE" -> "JOG_CLOSE"
            "HALL_JOG_STOP" -> "JOG_STOP"
            "HALL_SET_ZERO" -> "SET_ZERO"
            else -> throw IllegalArgumentException("Неизвестная команда восстановления")
        }
        val url = URL("http://$ip/api/hall/action")
        // When the Wi-Fi network is known, the connection is opened through it so the request
        // reaches the LAN address. Otherwise the default route is used.
        val connection = (wifiLan()?.network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.apply {
            requestMethod = "POST"
            // Short timeouts keep a failing LAN request from holding the recovery executor for
            // long.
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
                // A token is sent only when one is given, which the zero command never does.
                if (jogToken != null) append("&token=").append(jogToken)
            }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // errorStream can be null, so a failed request may yield an empty response text.
            val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Only the first 160 characters of the response go into the exception.
            if (status !in 200..299) throw HttpStatusException(status, response.take(160))
            if (response.isNotBlank()) {
                val json = JSONObject(response)
                // Only an explicit "ok": false counts as a rejection. An empty body, or JSON
                // without "ok", is treated as success.
                if (json.has("ok") && !json.optBoolean("ok")) {
                    throw IllegalStateException(json.optString("error", "Команда отклонена"))
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun publishLocalCommand(command: String) {
        val ip = snapshot.localIp.trim()
        if (ip.isBlank()) return
        // For example, "Reset-Error" becomes "reset_error". Commands that don't match after this
        // go to the cloud instead.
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
            update { it.copy(statusLine = "Повторное нажатие проигнорировано", errorText = "") }
            return
        }

        // A repeated light tap while the previous light command is unconfirmed is ignored.
        if (action == "LIGHT" && optimisticLight != null) return

        // The state before any optimistic change is kept so a rejected command can be undone.
        val rollback = snapshot
        val expectedState = when (action) {
            "OPEN" -> "OPENING"
            "CLOSE" -> "CLOSING"
            "WICKET" -> "WICKET_OPENING"
            "STOP" -> "STOPPED"
            else -> null
        }
        val expectedLight = if (action == "LIGHT") {
            // Any light value other than "ON", including an empty one, toggles to "ON".
            if (snapshot.light.uppercase(Locale.ROOT) == "ON") "OFF" else "ON"
        } else null

        // STOP clears the motion start mark. Every other state change records a new one.
        if (action == "STOP") clearMotionStart() else expectedState?.let { markMotionStart(it) }

        expectedState?.let {
            optimisticState = it
            optimisticStateSinceMs = SystemClock.elapsedRealtime()
            update {
                it.copy(
                    state = expectedState,
                    statusLine = if (action == "STOP") "LAN: STOP" else "LAN: $action",
                    errorText = "",
                    commandPending = true,
                    isMoving = false
                )
            }
        }
        expectedLight?.let {
            optimisticLight = it
            optimisticLightSinceMs = SystemClock.elapsedRealtime()
            update { it.copy(light = expectedLight, statusLine = "LAN: LIGHT", errorText = "") }
        }
        val executor = commandExecutor ?: return
        executor.execute {
            try {
                localJson(ip, "POST", "/api/command?cmd=$action", null)
                localExecutor?.execute { pollLocalSafe() }
            } catch (error: HttpStatusException) {
                expectedState?.let {
                    optimisticState = null
                    optimisticStateSinceMs = 0L
                    val prefix = if (action == "STOP") "STOP отклонён: " else "Команда отклонена: "
                    // Only the state is restored from the rollback copy. The other fields keep
                    // their current values.
                    update { current ->
                        current.copy(state = rollback.state, errorText = prefix + error.status, commandPending = false)
                    }
                }
                expectedLight?.let {
                    optimisticLight = null
                    optimisticLightSinceMs = 0L
                    update { current -> current.copy(light = rollback.light, errorText = "Команда света отклонена: ${error.status}") }
                }
            } catch (error: Exception) {
                update {
                    it.copy(
                        errorText = if (action == "STOP") {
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
}
