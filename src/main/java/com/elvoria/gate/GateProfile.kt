/*
 * Immutable value bundling a device id, a name and its GateSettings.
 */
package com.elvoria.gate

data class GateProfile(val deviceId: String, val name: String, val settings: GateSettings)
