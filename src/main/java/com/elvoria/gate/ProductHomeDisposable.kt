/*
 * Cleanup for an effect: removes the observer from its owner's lifecycle and, if built in recovery
 * mode, stops the recovery jog.
 */
package com.elvoria.gate

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ProductHomeDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val recoveryMode: Boolean,
    private val controller: MqttController
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // The flag is fixed at construction time.
        if (recoveryMode) controller.stopRecoveryJog()
    }
}
