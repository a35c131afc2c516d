// Stand-in for the gate controller, a device that can't be had here: a gate that moves over
// time, with its LAN API (/api/status, /api/command, /api/hall/action) on loopback and, when
// given a broker, its MQTT topics gatecontroller/<ID>/... . Not the real firmware.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

class GateControllerStub(val deviceId: String, port: Int = 0, private val travelMs: Long = 3000) {
    var state = "CLOSED"; private set
    var position = 0.0; private set
    var light = false; private set
    var error = ""; private set
    var profile = "encoder"
    var hallValid = true
    /** The cloud reports ONLINE while this is true. */
    @Volatile var online = true
    /** How long each /api/status answer takes, as on a slow Wi-Fi. */
    @Volatile var statusDelayMs = 0L
    /** Every command that reached the gate, as "LAN OPEN", "CLOUD CLOSE", "MQTT open", "HALL JOG_OPEN 123". */
    val received = CopyOnWriteArrayList<String>()

    private var target = 0.0
    private var jogDirection = 0
    private var jogUntilMs = 0L
    private var mqtt: MqttClient? = null
    private var lastPublished = ""
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "gate-stub").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val localIp: String get() = "127.0.0.1:$port"

    init {
        server.createContext("/api/status") { ex -> Thread.sleep(statusDelayMs); reply(ex, 200, status()) }
        server.createContext("/api/command") { ex ->
            val cmd = query(ex)["cmd"].orEmpty()
            received += "LAN $cmd"
            val refusal = command(cmd)
            reply(ex, if (refusal == null) 200 else 409, JSONObject().put("ok", refusal == null).put("error", refusal ?: ""))
        }
        server.createContext("/api/hall/action") { ex ->
            val form = parse(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            received += "HALL ${form["action"]} ${form["token"].orEmpty()}".trim()
            val refusal = hallAction(form["action"].orEmpty())
            reply(ex, if (refusal == null) 200 else 409, JSONObject().put("ok", refusal == null).put("error", refusal ?: ""))
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        ticker.scheduleAtFixedRate({ tick(50) }, 50, 50, TimeUnit.MILLISECONDS)
    }

    val moving: Boolean @Synchronized get() = state in setOf("OPENING", "CLOSING", "WICKET_OPENING")

    /** Runs a command; returns why it was refused, or null. A movement's own command again stops it. */
    @Synchronized
    fun command(raw: String): String? {
        val cmd = raw.trim().uppercase().replace('-', '_')
        val motion = mapOf("OPEN" to "OPENING", "CLOSE" to "CLOSING", "WICKET" to "WICKET_OPENING")
        when (cmd) {
            "OPEN", "CLOSE", "WICKET" -> {
                if (error.isNotBlank()) return "ERROR_ACTIVE"
                if (profile == "hall" && !hallValid) return "NEED_ZERO"
                if (state == motion[cmd]) { state = "STOPPED"; return null }
                state = motion.getValue(cmd)
                target = when (cmd) { "OPEN" -> 100.0; "CLOSE" -> 0.0; else -> 25.0 }
            }
            "STOP" -> if (moving) state = "STOPPED"
            "LIGHT" -> light = !light
            "RESET_ERROR" -> if (error.isNotBlank()) { error = ""; state = "STOPPED" }
            "REQUEST_STATUS", "REQUEST/STATUS" -> lastPublished = ""
            else -> return "UNKNOWN_COMMAND"
        }
        return null
    }

    /** The gate stops with an error, for example "OBSTACLE", until RESET_ERROR. */
    @Synchronized
    fun raiseError(code: String) { error = code; state = "ERROR" }

    @Synchronized
    private fun hallAction(action: String): String? {
        if (profile != "hall") return "NOT_HALL"
        when (action) {
            "JOG_OPEN", "JOG_CLOSE" -> { jogDirection = if (action == "JOG_OPEN") 1 else -1; jogUntilMs = System.currentTimeMillis() + 2000 }
            "JOG_STOP" -> jogDirection = 0
            "SET_ZERO" -> { jogDirection = 0; position = 0.0; hallValid = true; state = "CLOSED" }
            else -> return "UNKNOWN_ACTION"
        }
        return null
    }

    @Synchronized
    fun status(): JSONObject = JSONObject()
        .put("device_id", deviceId)
        .put("state", state)
        .put("position_open_pct", if (profile == "hall" && !hallValid) JSONObject.NULL else position.toInt())
        .put("light_on", light)
        .put("error", error)
        .put("profile", profile)
        .put("hall_position_valid", hallValid)
        .put("sta_ip", localIp)
        .put("fw_version", "stub-1")

    private fun tick(dtMs: Long) {
        val step = 100.0 * dtMs / travelMs
        synchronized(this) {
            if (moving) {
                position = if (target > position) minOf(target, position + step) else maxOf(target, position - step)
                if (position == target) state = when (state) { "OPENING" -> "OPENED"; "CLOSING" -> "CLOSED"; else -> "WICKET" }
            }
            // A jog moves only while its heartbeat keeps coming.
            if (jogDirection != 0 && System.currentTimeMillis() > jogUntilMs) jogDirection = 0
            if (jogDirection != 0) position = (position + jogDirection * step).coerceIn(0.0, 100.0)
        }
        publishIfChanged()
    }

    /** Connects to an MQTT broker, publishes its status and obeys gatecontroller/<ID>/cmd/... . */
    fun connectMqtt(brokerUri: String) {
        val client = MqttClient(brokerUri, "gate-stub-$deviceId", MemoryPersistence())
        client.connect()
        client.subscribe("gatecontroller/$deviceId/cmd/#", 1) { topic, message: MqttMessage ->
            val cmd = topic.substringAfter("/cmd/")
            received += "MQTT $cmd ${String(message.payload)}"
            // Published by the ticker: a blocking publish from this callback would deadlock.
            command(cmd)
        }
        mqtt = client
        client.publish("gatecontroller/$deviceId/availability", "ONLINE".toByteArray(), 1, true)
    }

    private fun publishIfChanged() {
        val client = mqtt ?: return
        val json = status().toString()
        if (json == lastPublished || !client.isConnected) return
        lastPublished = json
        runCatching { client.publish("gatecontroller/$deviceId/status", json.toByteArray(), 1, true) }
    }

    fun stop() {
        ticker.shutdownNow()
        server.stop(0)
        runCatching { mqtt?.disconnect(); mqtt?.close() }
    }
}

internal fun query(ex: HttpExchange): Map<String, String> = parse(ex.requestURI.rawQuery.orEmpty())

internal fun parse(form: String): Map<String, String> = form.split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

internal fun reply(ex: HttpExchange, code: Int, body: JSONObject) = reply(ex, code, body.toString().toByteArray(), "application/json")

internal fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    ex.responseBody.use { it.write(body) }
}
