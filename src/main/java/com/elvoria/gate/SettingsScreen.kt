/*
 * Edits a draft copy of the settings and writes it to the store and the shared state only on save,
 * after which the controller is asked to connect. The other buttons call the controller or
 * GatePhotoStore with callbacks. Every answer lands in one message line at the bottom, each new
 * one replacing the last. A successful photo upload bumps photoRevision, which makes the control
 * screen reload its picture.
 */
package com.elvoria.gate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Thin aliases over the control screen's scaling.
 */
internal fun scaleDp(scale: Float, base: Float): Dp = controlScreenDp(scale, base)

internal fun scaleSp(scale: Float, base: Float): TextUnit = controlScreenTextUnit(scale, base)

/**
 * The connection settings, the role, access management, the watch code, the gate's local web
 * page and the scene photo. Each action shows its answer under the buttons.
 */
@Composable
internal fun SettingsScreen(
    activity: Activity,
    controller: MqttController,
    store: SettingsStore,
    settings: MutableState<GateSettings>,
    scale: Float,
    photoRevision: MutableState<Int>,
) {
    val dp = SettingsScreenDpFunction2(scale)
    val sp = SettingsScreenSpFunction3(scale)
    // Keyed on settings.value, so when the saved settings change, from a save here or from the
    // controller, the draft is rebuilt and unsaved edits are dropped.
    val draft = remember(settings.value) { mutableStateOf(settings.value) }
    val message = remember { mutableStateOf("") }
    val d = draft.value
    // Each edit copies the draft as it was at this composition, d, with one field replaced.
    @Composable
    fun field(label: String, value: String, set: (String) -> GateSettings) =
        OutlinedTextField(value, { draft.value = set(it) }, label = { Text(label) }, modifier = Modifier.padding(vertical = dp(2f)))
    field("Адрес сервиса", d.apiBaseUrl) { d.copy(apiBaseUrl = it) }
    field("ID ворот", d.deviceId) { d.copy(deviceId = it) }
    field("Ключ ворот", d.deviceKey) { d.copy(deviceKey = it) }
    field("Код приглашения", d.inviteToken) { d.copy(inviteToken = it) }
    field("MQTT хост", d.host) { d.copy(host = it) }
    // Input that is not an integer keeps the previous port, so typing "80a" or clearing the field
    // leaves the port as it was.
    field("MQTT порт", d.port.toString()) { d.copy(port = it.toIntOrNull() ?: d.port) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("TLS", color = WhiteP, fontSize = sp(15f))
        Switch(d.tls, { draft.value = d.copy(tls = it) }, Modifier.padding(start = dp(8f)))
    }
    field("Пользователь MQTT", d.username) { d.copy(username = it) }
    field("Пароль MQTT", d.password) { d.copy(password = it) }
    // Saves to the store first, then the shared state; connectIfReady then reads the same draft.
    Button(onClick = {
        store.save(draft.value)
        settings.value = draft.value
        connectIfReady(controller, draft)
    }) { Text("Сохранить и подключить") }
    // Shows the saved role, not the draft's; the role has no field here.
    Text("Роль: ${settings.value.accessRole.ifBlank { "—" }}", color = WhiteP, fontSize = sp(15f))

    // A null answer clears the message line.
    val show: (String?) -> Unit = { message.value = it.orEmpty() }
    Button(onClick = {
        controller.requestOwnerAccess { url, error ->
            if (url != null) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) else show(error)
        }
    }) { Text("Управление доступом") }
    Button(onClick = { controller.requestWatchPairCode { code, error -> show(code?.let { "Код для часов: $it" } ?: error) } }) { Text("Код для часов") }
    // The gate's page is opened over plain http at the address found. A null address means the
    // lookup found nothing.
    Button(onClick = {
        controller.resolveLocalWebIp { ip ->
            if (ip != null) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://$ip/")))
            else show("Ворота не найдены в домашней Wi-Fi сети")
        }
    }) { Text("Веб-страница ворот") }

    // Only a successful result bumps photoRevision. The text is shown either way, because show
    // runs outside the if.
    val uploaded: (Boolean, String) -> Unit = { ok, text -> if (ok) photoRevision.value += 1; show(text) }
    // A cancelled pick gives a null uri and does nothing. A failure while preparing the JPEG shows
    // its message, or clears the line if the message is null.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching { GatePhotoStore.prepareJpeg(activity, uri) }
            .onSuccess { GatePhotoStore.upload(activity, settings.value, it, uploaded) }
            .onFailure { show(it.message) }
    }
    Button(onClick = { pick.launch("image/*") }) { Text("Выбрать фото ворот") }
    Row {
        // Preset names follow list order: index 0 loads "preset1", so the drawables and the names
        // must stay aligned.
        listOf(R.drawable.gate_preset_1, R.drawable.gate_preset_2, R.drawable.gate_preset_3, R.drawable.gate_preset_4).forEachIndexed { i, res ->
            Image(painterResource(res), "Вариант ${i + 1}", Modifier.padding(dp(4f)).size(dp(64f)).clickable {
                runCatching { GatePhotoStore.loadBuiltInPresetJpeg(activity, "preset${i + 1}") }
                    .onSuccess { GatePhotoStore.upload(activity, settings.value, it, uploaded) }
                    .onFailure { show(it.message) }
            })
        }
    }
    Button(onClick = { GatePhotoStore.resetToDefault(activity, settings.value, uploaded) }) { Text("Стандартное фото") }
    if (message.value.isNotBlank()) Text(message.value, color = MutedP, fontSize = sp(15f))
}
