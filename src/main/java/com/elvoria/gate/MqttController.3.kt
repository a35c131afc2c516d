package com.elvoria.gate

import android.os.Handler
import android.os.Looper
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class MqttController {
    private val main = Handler(Looper.getMainLooper())
    private var commandExecutor: ExecutorService? = null
    @Volatile
    private var cloudSettings: GateSettings? = null
    @Volatile
    private var optimisticState: String? = null
    @Volatile
    private var optimisticLight: String? = null
    @Volatile
    private var snapshot = GateSnapshot()

    // Builds the snapshot shown after a successful status read over the LAN.
    private fun localStatusSnapshot(
        displayState: String?,
        profile: String?,
        j: JSONObject,
        hallValid: Boolean?,
        displayLight: String?,
        pct: Int?,
        repeatStopReady: Boolean,
        current: GateSnapshot,
    ): GateSnapshot {
        // Both values must be non-null here, or this throws NullPointerException.
        val state = displayState!!
        val gateProfile = profile!!
        val autoCloseEnabled = if (j.has("auto_close")) j.optBoolean("auto_close") else current.autoCloseEnabled
        val autoCloseSeconds = when {
            // auto_remaining_ms wins over auto_close_remaining_ms. Negative values clamp to 0, and
            // division truncates, so 2999 ms gives 2 s.
            j.has("auto_remaining_ms") -> (j.optLong("auto_remaining_ms").coerceAtLeast(0L) / 1000L).toInt()
            j.has("auto_close_remaining_ms") -> (j.optLong("auto_close_remaining_ms").coerceAtLeast(0L) / 1000L).toInt()
            else -> current.autoCloseSeconds
        }
        val gateError = j.optString("error", current.gateError).trim()
        // A blank or missing sta_ip keeps the previous address.
        val localIp = j.optString("sta_ip", "").trim().ifBlank { current.localIp }
        // Precedence is fw_version, then firmware_version, then fw, then the current value.
        val firmwareVersion = j.optString(
            "fw_version",
            j.optString("firmware_version", j.optString("fw", current.firmwareVersion)),
        )
        // Arguments are positional, so their order must match the GateSnapshot constructor
        // exactly. component11() carries the existing eleventh value over unchanged, and the
        // thirteenth argument stays true while an optimistic state is held.
        return current.copy(
            true,
            "ONLINE",
            state,
            gateProfile,
            hallValid,
            displayLight,
            pct,
            autoCloseSeconds,
            autoCloseEnabled,
            gateError,
            current.component11(),
            "",
            optimisticState != null,
            repeatStopReady,
            "LAN",
            localIp,
            firmwareVersion,
        )
    }

    private fun localJson(ip: String, method: String, path: String, body: String?): JSONObject {
        val url = URL("http://$ip$path")
        // Binds the request to the network from wifiLan() when it yields one; otherwise default
        // routing applies.
        val connection = (wifiLan()?.network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.requestMethod = method
        // Short limits so an unreachable LAN device fails within about 1.2 s in total.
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
            // errorStream may be null, which orEmpty turns into an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream
                ?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { reader -> reader.readText() } }
                .orEmpty()
            // Non-2xx responses throw with at most 200 characters of the body.
            if (status !in 200..299) throw HttpStatusException(status, text.take(200))
            // A blank 2xx body parses as an empty object instead of failing.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Each poll schedules the next only after it finishes, so polls never overlap. Both shutdown
     * checks end the chain: 80 ms while anything is moving or pending, otherwise 300 ms.
     */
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

    private fun provision(s: GateSettings): GateSettings {
        var deviceId = s.deviceId.trim().uppercase()
        val controllerDeviceKey = s.deviceKey.trim()
        // Claim runs only when there is no invite, a controller key is present and no device ID is
        // known.
        if (s.inviteToken.isBlank() && controllerDeviceKey.isNotBlank() && deviceId.isBlank()) {
            val claim = httpJson(
                s.apiBaseUrl,
                "POST",
                "/api/device/claim",
                null,
                JSONObject().put("controller_key", controllerDeviceKey).toString(),
            )
            deviceId = claim.optString("device_id", "").trim().uppercase()
            // Accepts GATE- followed by 4 to 40 of A-Z, 0-9, underscore or hyphen, after
            // uppercasing.
            if (!deviceId.matches(Regex("^GATE-[A-Z0-9_-]{4,40}$"))) {
                throw IllegalStateException("Сервис не вернул ID ворот")
            }
        }
        val payload = JSONObject()
            .put("device_id", deviceId)
            .put("client_id", s.clientId)
            .put("client_name", s.clientName.ifBlank { "Android" })
        // An invite token takes precedence, and the device key is then not sent.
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
        val returnedDeviceId = json.optString("device_id", s.deviceId).trim().uppercase()
        if (!returnedDeviceId.matches(Regex("^GATE-[A-Z0-9_-]{4,40}$"))) {
            throw IllegalStateException("Сервис не вернул ID ворот")
        }
        // The key and invite are cleared so they are used once. The role defaults to OWNER for key
        // provisioning and USER for invites, and a blank role becomes USER.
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

    private fun refreshRole(s: GateSettings): GateSettings {
        if (s.appToken.isBlank()) return s
        // Any role other than OWNER or USER collapses to USER.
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
            // 404 keeps the normalized current role; every other HTTP error propagates.
            if (e.status == 404) s.copy(accessRole = currentRole) else throw e
        }
    }

    /**
     * The callback always runs on the main thread, with exactly one of a value or an error set.
     */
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
                    // Only https links are passed on.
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

    fun requestWatchPairCode(callback: (String?, String?) -> Unit) {
        val s = cloudSettings
        val executor = commandExecutor
        if (s == null || s.appToken.isBlank() || executor == null) {
            main.post { callback(null, "Нет связи с сервером") }
            return
        }
        // Rejected locally before any request; a server 403 maps to the same message.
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
                    // Exactly six digits, for example "042917".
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
}
