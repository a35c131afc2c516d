/*
 * Connects the controller with the draft settings only when a device id or invite token, and an
 * API base URL or host, are non-blank.
 */
package com.elvoria.gate

import androidx.compose.runtime.MutableState

internal fun connectIfReady(controller: MqttController, draftState: MutableState<GateSettings>) {
    if (draftState.value.deviceId.isNotBlank() || draftState.value.inviteToken.isNotBlank()) {
        if (draftState.value.apiBaseUrl.isNotBlank() || draftState.value.host.isNotBlank()) {
            controller.connect(draftState.value)
        }
    }
}
