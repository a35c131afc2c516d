/*
 * Disconnects the MqttController when the Compose effect returning this result is disposed.
 */
package com.elvoria.gate

import androidx.compose.runtime.DisposableEffectResult

private class DisconnectOnDispose(
    private val controller: MqttController
) : DisposableEffectResult {
    override fun dispose() {
        controller.disconnect()
    }
}
