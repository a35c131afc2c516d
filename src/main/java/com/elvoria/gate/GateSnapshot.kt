/*
 * Immutable gate status with two derived flags that read state and error text case-insensitively.
 */
package com.elvoria.gate

data class GateSnapshot(
    val connected: Boolean = false,

    val availability: String = "",
    val state: String = "",
    val profile: String = "",
    val hallPositionValid: Boolean? = null,
    val light: String = "",
    val positionPct: Int? = null,
    val autoCloseSeconds: Int? = null,
    val autoCloseEnabled: Boolean? = null,
    val gateError: String = "",

    val lastEvent: String = "",
    val lastError: String = "",

    val commandPending: Boolean = false,
    val repeatStopReady: Boolean = false,

    val transport: String = "",
    val localIp: String = "",
    val firmwareVersion: String = "",
    val statusMessage: String = "",
) {
    /**
     * Uppercasing first lets "opening" match; any other state, including empty, gives false.
     */
    val isMoving: Boolean
        get() = state.uppercase() in setOf("OPENING", "CLOSING", "WICKET_OPENING")

    /**
     * A non-blank gateError alone suffices; otherwise state need only contain ERROR or EMERGENCY,
     * so "hall_error" counts.
     */
    val emergencyActive: Boolean
        get() = gateError.isNotBlank() || state.uppercase().contains("ERROR") || state.uppercase().contains("EMERGENCY")
}
