/*
 * Connects the controller only when the settings hold a non-blank app token, device key or invite
 * token.
 */
package com.elvoria.gate

import androidx.compose.runtime.MutableState

internal fun autoConnect(controller: MqttController, settings: MutableState<GateSettings>) {
    if (settings.value.appToken.isNotBlank() || settings.value.deviceKey.isNotBlank() || settings.value.inviteToken.isNotBlank()) {
        controller.connect(settings.value)
    }
}
