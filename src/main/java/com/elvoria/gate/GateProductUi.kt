/*
 * Shows a setup form that edits a local draft of the gate settings and leaves the caller's
 * settings state alone until the user presses connect. The ID, owner key and invite code fields
 * each change one property of the draft. The button hands the draft to the settings store and then
 * to connectIfReady. The snapshot supplies the status line at the bottom.
 */
package com.elvoria.gate

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Field labels are stored as composable lambdas at file level and passed directly as the label
 * slot.
 */
private val ownerKeyLabel: @Composable () -> Unit = { Text("Ключ первого телефона владельца") }

private val inviteCodeLabel: @Composable () -> Unit = { Text("Код приглашения") }

/**
 * Owner notice row: a large shield glyph, a fixed gap, then a bold title stacked over smaller
 * muted explanatory text.
 */
private val ownerPhoneNotice: @Composable () -> Unit = {
    Row(
        Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("🛡", fontSize = 28.sp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                "Первый телефон — владелец",
                color = WhiteP,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "QR и короткий код создаются владельцем позже — для других телефонов и пользователей.",
                color = MutedP,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        }
    }
}

/**
 * HOME before the phone has an app token: the gate ID with the owner key, or an invite code.
 */
@Composable
internal fun SetupScreen(controller: MqttController, store: SettingsStore, settings: MutableState<GateSettings>, snapshot: GateSnapshot) {
    // Keyed on settings.value, so a new settings value resets the draft and drops unsaved edits.
    val draft = remember(settings.value) { mutableStateOf(settings.value) }
    ownerPhoneNotice()
    // Each edit replaces the draft with a copy that changes only one field, so the other typed
    // values stay.
    OutlinedTextField(draft.value.deviceId, { v -> draft.value = draft.value.copy(deviceId = v) }, label = { Text("ID ворот") })
    OutlinedTextField(draft.value.deviceKey, { v -> draft.value = draft.value.copy(deviceKey = v) }, label = ownerKeyLabel)
    OutlinedTextField(draft.value.inviteToken, { v -> draft.value = draft.value.copy(inviteToken = v) }, label = inviteCodeLabel)
    // The draft is saved before connectIfReady runs, and this handler never assigns settings
    // itself.
    Button(onClick = {
        store.save(draft.value)
        connectIfReady(controller, draft)
    }, modifier = Modifier.padding(vertical = 8.dp)) { Text("Подключить") }
    // Text that is blank or only whitespace is hidden, so no empty status line is shown.
    if (snapshot.statusMessage.isNotBlank()) Text(snapshot.statusMessage, color = MutedP)
}
