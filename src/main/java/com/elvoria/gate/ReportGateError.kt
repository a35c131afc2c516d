/*
 * Adds a system event, passed through humanError, only when the snapshot's gateError is non-blank;
 * otherwise the list stays unchanged.
 */
package com.elvoria.gate

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun reportGateError(snapshot: MutableState<GateSnapshot>, events: SnapshotStateList<ProductEvent>) {
    if (snapshot.value.gateError.isNotBlank()) {
        addEvent(events, "СИСТЕМА", humanError(snapshot.value.gateError))
    }
}
