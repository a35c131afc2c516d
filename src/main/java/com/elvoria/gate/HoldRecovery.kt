/*
 * Runs onStart when pressed, and runs onStop on release or cancellation, because finally runs
 * either way.
 */
package com.elvoria.gate

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun PressGestureScope.holdRecovery(onStart: () -> Unit, onStop: () -> Unit) {
    onStart()
    try {
        tryAwaitRelease()
    } finally {
        onStop()
    }
}
