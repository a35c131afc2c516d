package com.elvoria.gate

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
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

class MqttController {
    private var recoveryExecutor: ScheduledExecutorService? = null

    @Volatile private var snapshot: GateSnapshot = GateSnapshot()
    @Volatile private var recoveryJogToken: Long = 0L
    @Volatile private var recoveryJogAction: String = ""
    private var recoveryHeartbeat: ScheduledFuture<*>? = null
    private var client: MqttAsyncClient? = null
    private var baseTopic: String = ""
    @Volatile private var cloudMode: Boolean = false
    @Volatile private var cloudReachable: Boolean = false

    private fun httpJson(
        base: String,
        method: String,
        path: String,
        bearer: String?,
        body: String?
    ): JSONObject {
        val url = URL(base.trimEnd(*charArrayOf()) + path)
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
                baseTopic = "gatecontroller/${current.deviceId.trim().trim(*charArrayOf())}"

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
                        if (current.tls) {
                            socketFactory = SSLContext.getInstance("TLS").apply {
                                init(null, null, null)
                            }.socketFactory
                        }
                    }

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
                motionLabel = if (command.endsWith("OPEN"))
                    "Удержание: открывать" else "Удержание: закрывать",
                statusMessage = ""
            )
        }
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
}
