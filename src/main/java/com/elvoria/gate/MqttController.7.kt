package com.elvoria.gate

import android.content.Context
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONObject

// This file shows part of the MqttController class: the paths that publish cloud and BLE commands
// and the handling of BLE state. Members used here but declared in other parts of the class:
//   private fun isLanFresh(): Boolean
//   private fun markMotionStart(state: String)
//   private fun clearMotionStart()
//   private fun repeatStopReadyFor(s: String, l: Long = 0L): Boolean
//   private fun readControllerOpenPercent(j: JSONObject, fallback: Int?): Int?
//   private fun startBleFallback()
//   private fun pollCloudSafe()
//   private fun httpJson(base: String, method: String, path: String, token: String, body: String): JSONObject
//   private fun update(block: (GateSnapshot) -> GateSnapshot)
class MqttController(private val context: Context, private val onUpdate: (GateSnapshot) -> Unit) {

  private var commandExecutor: ExecutorService? = null
  private var cloudExecutor: ScheduledExecutorService? = null
  /**
   * These fields are written both from the calling thread and from executor tasks.
   */
  @Volatile private var optimisticState: String? = null
  @Volatile private var optimisticStateSinceMs: Long = 0L
  @Volatile private var optimisticBaseSeen: String? = null
  @Volatile private var optimisticLight: String? = null
  @Volatile private var optimisticLightSinceMs: Long = 0L
  @Volatile private var optimisticLightBaseSeen: String? = null
  @Volatile private var lastCloudSeen: String? = null

  private val bleController = BleFallbackController(context) { MqttEvents.emit("[BLE] $it") }

  @Volatile private var cloudSettings: GateSettings? = null

  @Volatile private lateinit var snapshot: GateSnapshot

  private fun publishCloudCommand(command: String) {
    // Without settings or a token, the command is dropped without any message.
    val settings = cloudSettings ?: return
    val token = settings.appToken
    if (token.isBlank()) return
    // "Request-Status" becomes "request_status". The slash form is not rewritten, so it is matched
    // separately.
    val normalized = command.lowercase(Locale.ROOT).replace('-', '_')
    // A status request triggers a poll instead of a POST.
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
      update { it.copy(message = "Повторное нажатие проигнорировано", error = "") }
      return
    }


    // These are captured before any optimistic write so that a failed send can restore the exact
    // prior state and light.
    val beforeState = snapshot.state
    val beforeLight = snapshot.light
    // Toggles from the current snapshot. Any value other than ON, case-insensitive, becomes ON.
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
          message = "Отправляю: LIGHT",
          error = ""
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
    // Only motion starts and STOP set commandPending. LIGHT and RESET_ERROR leave it untouched, so
    // they never block a later OPEN or CLOSE.
    if (isStartMotion || cloudCommand == "STOP") {
      update {
        it.copy(
          state = forcedMotionState ?: it.state,
          message = "Отправляю: $cloudCommand",
          error = "",
          commandPending = true,
          repeatStopReady = false
        )
      }
    }
    (commandExecutor ?: cloudExecutor)?.execute {
      try {
        val body = JSONObject().put("command", cloudCommand).toString()
        httpJson(settings.apiBaseUrl, "POST", "/api/app/command", token, body)
        if (cloudCommand == "STOP") {
          // The STOPPED state is pinned against the lastCloudSeen value at the moment the POST
          // succeeds. It holds until the cloud reports something newer.
          optimisticBaseSeen = lastCloudSeen
          optimisticState = "STOPPED"
          update {
            it.copy(state = "STOPPED", message = "Команда отправлена: STOP", error = "")
          }
        } else {
          update {
            it.copy(
              light = (if (cloudCommand == "LIGHT") optimisticLight else null) ?: it.light,
              message = "Команда отправлена: $cloudCommand",
              error = ""
            )
          }
        }
        // A poll follows every accepted command so the optimistic values get reconciled with the
        // cloud.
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
        // A 401 or 403 also marks the link disconnected. A 409 keeps the connection flag but
        // reports that the controller is still busy.
        val message = when (e.status) {
          401, 403 -> "Доступ этого телефона отключён"
          409 -> "Предыдущая команда ещё не принята контроллером"
          else -> "Ошибка отправки: ${e.status}"
        }
        update { it.copy(connected = if (e.status == 401 || e.status == 403) false else it.connected, error = message) }
      } catch (e: Exception) {
        if (forcedLight != null) {
          optimisticLight = null
          optimisticLightSinceMs = 0L
          update { it.copy(light = beforeLight) }
        }
        if (forcedMotionState != null) {
          optimisticState = null
          optimisticStateSinceMs = 0L
          update { it.copy(state = beforeState, error = e.message ?: "Ошибка отправки", commandPending = false) }
        } else {
          update { it.copy(error = e.message ?: "Ошибка отправки", commandPending = false) }
        }
      }
    }
  }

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
      // Outside a known motion state there is no direction to repeat, so the literal STOP is sent.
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
    // STOP is mapped to OPEN, CLOSE or WICKET, so it must be kept out of isStartMotion. Otherwise
    // the repeat-press guard below would reject every STOP while the gate is moving.
    val isStartMotion = !requestedBleStop && bleCommand in bleMotion
    if (isStartMotion && (snapshot.commandPending || snapshot.isMoving)) {
      update { it.copy(message = "Повторное нажатие проигнорировано", error = "") }
      return
    }
    // This press sends nothing. It only starts the BLE search and reports it.
    if (!bleController.isReady()) {
      startBleFallback()
      update { it.copy(error = "Ищу контроллер по BLE…") }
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
    // The motion start is marked or cleared before the send, whatever the send returns.
    if (requestedBleStop) clearMotionStart() else optimistic?.let { markMotionStart(it) }
    val ok = bleController.sendCommand(bleCommand)
    if (!ok) {
      update {
        it.copy(
          error = if (requestedBleStop) "BLE STOP не отправлен" else "BLE команда не отправлена"
        )
      }
      return
    }
    update {
      it.copy(
        state = optimistic ?: it.state,
        message = if (requestedBleStop) "BLE: STOP" else "BLE: $bleCommand",
        error = "",
        commandPending = isStartMotion || requestedBleStop,
        repeatStopReady = false,
        linkTransport = "BLE"
      )
    }
  }

  private fun applyBleState(json: String) {
    // Пока LAN свежий, состояние из BLE не применяем.
    if (isLanFresh()) return
    try {
      val data = JSONObject(json)
      val profile = data.optString("profile", snapshot.profile)
      // An explicit JSON null is treated like a missing key, so the previous validity is kept.
      val hallValid = if (data.has("hall_position_valid") && !data.isNull("hall_position_valid")) {
        data.optBoolean("hall_position_valid")
      } else snapshot.hallPositionValid
      // With the hall profile and a position flagged invalid, the percentage is cleared rather
      // than kept stale. An unknown (null) validity still reads the value.
      val pct = if (profile.equals("hall", true) && hallValid == false) null
        else readControllerOpenPercent(data, snapshot.positionPct)
      val remaining = if (data.has("auto_close_remaining_s")) {
        // Negative countdowns are clamped to 0. Without the key, the previous countdown stays.
        data.optInt("auto_close_remaining_s").coerceAtLeast(0)
      } else snapshot.autoCloseSeconds
      val nextState = data.optString("state", snapshot.state)
      // A missing light_on keeps the current light value. Any BLE state frame clears
      // commandPending.
      update {
        it.copy(
          connected = true,
          linkSource = "BLE",
          linkTransport = "BLE",
          profile = profile,
          hallPositionValid = hallValid,
          state = nextState,
          light = if (data.optBoolean("light_on", it.light.equals("ON", true))) "ON" else "OFF",
          positionPct = pct,
          autoCloseSeconds = remaining,
          gateError = data.optString("error", it.gateError).trim(),
          error = "",
          commandPending = false,
          repeatStopReady = repeatStopReadyFor(nextState)
        )
      }
    } catch (_: Exception) {
      // Битый BLE-кадр пропускаем.
    }
  }

}
