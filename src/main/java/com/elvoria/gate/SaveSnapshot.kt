/*
 * Writes the snapshot state's current value to the store as the widget snapshot.
 */
package com.elvoria.gate

import androidx.compose.runtime.MutableState

internal fun saveSnapshot(store: SettingsStore, snapshotState: MutableState<GateSnapshot>) {
    store.saveWidgetSnapshot(snapshotState.value)
}
