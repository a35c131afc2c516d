// Starts the stand-ins from the command line (see the README): the gate controller, the cloud
// service and, when asked, the update server; the MQTT broker is Debian's mosquitto.
package stubs

import java.io.File

fun main(args: Array<String>) {
    val o = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val id = o["device"] ?: "GATE-DEMO1"
    val controller = GateControllerStub(id, o["controller"]?.toInt() ?: 8081)
    o["profile"]?.let { controller.profile = it; controller.hallValid = it != "hall" }
    o["mqtt"]?.let { controller.connectMqtt("tcp://127.0.0.1:$it") }
    val cloud = CloudStub(controller, mapOf((o["key"] ?: "owner-key-1") to id), mapOf((o["invite"] ?: "invite-1") to id), o["cloud"]?.toInt() ?: 8080)
    println("gate controller $id: http://${controller.localIp}/api/status")
    println("cloud service: ${cloud.baseUrl} (owner key ${o["key"] ?: "owner-key-1"}, invite ${o["invite"] ?: "invite-1"})")
    o["update"]?.let {
        val update = UpdateServerStub(o["version"] ?: "1.0.64", o["code"]?.toLong() ?: 164, File(o["apk"] ?: "Gate.apk"), listOf("Исправления"), it.toInt())
        println("update server: https://update-server.example:${update.port}/api/app/update (certificate ${update.certificate})")
    }
    Thread.currentThread().join()
}
