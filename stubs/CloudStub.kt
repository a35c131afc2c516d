// Stand-in for the cloud service that the app reaches through its apiBaseUrl setting: HTTP on
// loopback, tokens issued for the owner keys and invite codes it was started with, the gate's
// state taken from a GateControllerStub. Only what the app calls. Not the real service.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * [ownerKeys] maps a controller's owner key to its gate ID; [invites] maps an invite code to
 * its gate ID. A movement command waits [commandDelayMs] before it reaches the controller.
 */
class CloudStub(
    private val controller: GateControllerStub,
    private val ownerKeys: Map<String, String>,
    private val invites: Map<String, String>,
    port: Int = 0,
    @Volatile var commandDelayMs: Long = 200,
) {
    /** How long each /api/app/state answer takes, as on a slow network. */
    @Volatile var stateDelayMs = 0L
    private class Access(val deviceId: String, val role: String)

    private val tokens = ConcurrentHashMap<String, Access>()
    private val photos = ConcurrentHashMap<String, ByteArray>()
    /** The BLE key each gate was given through BLE_SETUP. */
    val bleKeys = ConcurrentHashMap<String, String>()
    /** Every command the app posted, in order. */
    val commands = java.util.concurrent.CopyOnWriteArrayList<String>()
    @Volatile private var pendingMotion = false
    private val delivery = Executors.newSingleThreadScheduledExecutor { Thread(it, "cloud-stub").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        route("/api/device/claim") { ex, _ ->
            val id = ownerKeys[body(ex).optString("controller_key")] ?: return@route error(ex, 401)
            reply(ex, 200, JSONObject().put("device_id", id))
        }
        route("/api/app/provision") { ex, _ ->
            val b = body(ex)
            val access = when {
                b.has("invite_token") -> invites[b.optString("invite_token")]?.let { Access(it, "USER") }
                else -> ownerKeys[b.optString("device_key")]?.takeIf { it == b.optString("device_id") }?.let { Access(it, "OWNER") }
            } ?: return@route error(ex, 401)
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens[token] = access
            reply(ex, 200, JSONObject().put("access_token", token).put("device_id", access.deviceId).put("role", access.role))
        }
        route("/api/app/me", auth = true) { ex, a -> reply(ex, 200, JSONObject().put("role", a!!.role).put("device_id", a.deviceId)) }
        route("/api/app/state", auth = true) { ex, _ -> Thread.sleep(stateDelayMs); reply(ex, 200, state()) }
        route("/api/app/command", auth = true) { ex, a -> command(ex, a!!) }
        route("/api/app/owner-link", auth = true, ownerOnly = true) { ex, a ->
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
            reply(ex, 200, JSONObject().put("url", "https://$host/owner/${a!!.deviceId}?code=${UUID.randomUUID()}"))
        }
        route("/api/app/watch-pair-code", auth = true, ownerOnly = true) { ex, _ ->
            reply(ex, 200, JSONObject().put("pair_code", "%06d".format(SecureRandom().nextInt(1_000_000))))
        }
        route("/api/app/photo", auth = true) { ex, a -> photo(ex, a!!) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun route(path: String, auth: Boolean = false, ownerOnly: Boolean = false, handle: (HttpExchange, Access?) -> Unit) {
        server.createContext(path) { ex ->
            try {
                val access = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
                when {
                    auth && access == null -> error(ex, 401)
                    ownerOnly && access?.role != "OWNER" -> error(ex, 403)
                    else -> handle(ex, access)
                }
            } catch (e: Exception) {
                error(ex, 400)
            }
        }
    }

    private fun state(): JSONObject {
        val s = controller.status()
        return JSONObject()
            .put("availability", if (controller.online) "ONLINE" else "OFFLINE")
            .put("state", s.getString("state"))
            .put("position_open_pct", s.get("position_open_pct"))
            .put("light", if (s.getBoolean("light_on")) "ON" else "OFF")
            .put("last_error", s.getString("error"))
            .put("profile", s.getString("profile"))
            .put("hall_position_valid", s.getBoolean("hall_position_valid"))
            .put("last_seen", System.currentTimeMillis().toString())
            .put("motion_command_pending", pendingMotion)
            .put("local_ip", controller.localIp)
            .put("fw_version", s.getString("fw_version"))
    }

    private fun command(ex: HttpExchange, access: Access) {
        val b = body(ex)
        val cmd = b.optString("command").trim().uppercase()
        commands += cmd
        if (cmd == "BLE_SETUP") {
            bleKeys[access.deviceId] = b.optString("ble_key")
            return reply(ex, 200, JSONObject().put("ok", true))
        }
        if (cmd !in setOf("OPEN", "CLOSE", "STOP", "WICKET", "LIGHT", "RESET_ERROR")) return error(ex, 400)
        // A movement command is held until the controller takes it; another one meanwhile is refused.
        val motion = cmd in setOf("OPEN", "CLOSE", "STOP", "WICKET")
        synchronized(this) {
            if (motion && pendingMotion) return error(ex, 409)
            if (motion) pendingMotion = true
        }
        delivery.schedule({
            controller.received += "CLOUD $cmd"
            controller.command(cmd)
            if (motion) pendingMotion = false
        }, if (motion) commandDelayMs else 0, TimeUnit.MILLISECONDS)
        reply(ex, 200, JSONObject().put("ok", true))
    }

    private fun photo(ex: HttpExchange, access: Access) {
        when (ex.requestMethod) {
            "GET" -> photos[access.deviceId]?.let { reply(ex, 200, it, "image/jpeg") } ?: error(ex, 404)
            else -> {
                if (access.role != "OWNER") return error(ex, 403)
                if (ex.requestMethod == "POST") photos[access.deviceId] = ex.requestBody.readBytes()
                else if (photos.remove(access.deviceId) == null) return error(ex, 404)
                reply(ex, 200, JSONObject().put("ok", true))
            }
        }
    }

    fun photo(deviceId: String): ByteArray? = photos[deviceId]

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })

    private fun error(ex: HttpExchange, code: Int) = reply(ex, code, JSONObject().put("error", code))

    fun stop() {
        delivery.shutdownNow()
        server.stop(0)
    }
}
