/*
 * Gives a Compose disposable effect a result whose dispose step disconnects the held
 * MqttController.
 */
package com.elvoria.gate

import androidx.compose.runtime.DisposableEffectResult

class GateControllerDisposable(
    private val controller: MqttController
) : DisposableEffectResult {
    override fun dispose() {
        controller.disconnect()
    }
}
