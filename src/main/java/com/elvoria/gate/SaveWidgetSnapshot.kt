/*
 * Persists the current GateSnapshot value through SettingsStore.saveWidgetSnapshot.
 */
package com.elvoria.gate

import androidx.compose.runtime.MutableState

private fun saveWidgetSnapshot(store: SettingsStore, snapshot: MutableState<GateSnapshot>) {
    store.saveWidgetSnapshot(snapshot.value)
}
