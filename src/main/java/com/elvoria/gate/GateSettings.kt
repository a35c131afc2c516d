/*
 * Holds a gate's connection, device and access credential settings as one immutable value whose
 * defaults leave every credential empty.
 */
package com.elvoria.gate

/**
 * Being a data class, changes go through copy(), which keeps unchanged fields as they are.
 */
data class GateSettings(
    val host: String = "",
    val port: Int = 8883,
    val tls: Boolean = true,
    val username: String = "",
    val password: String = "",
    val deviceId: String = "GATE-000001",
    val deviceKey: String = "",
    val apiBaseUrl: String = "https://api.example",
    val appToken: String = "",
    val inviteToken: String = "",
    val accessRole: String = "",
    val bleSecret: String = "",
    val clientId: String = "",
    val clientName: String = "",
)
