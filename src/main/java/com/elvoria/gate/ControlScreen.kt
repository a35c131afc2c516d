/*
 * Builds the HOME content for a connected gate from a GateSnapshot passed in from above, which it
 * only reads: each field becomes a status line and each button a call on the shared
 * MqttController. Every size goes through the scale factor it is given, so the screen grows or
 * shrinks with the width. A lifecycle observer, registered while the screen is composed, syncs the
 * photo on resume and ends a hall recovery jog on pause. The scene photo comes from GatePhotoStore
 * and is reloaded whenever photoRevision is bumped, with a bundled drawable as fallback.
 */
package com.elvoria.gate

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Multiplies the base size by the scale before converting, so 12f at scale 1.1 gives 13.2.dp;
 * SettingsScreen reaches this through scaleDp.
 */
internal fun controlScreenDp(scale: Float, v: Float): Dp = (v * scale).dp

internal fun controlScreenTextUnit(scale: Float, baseSp: Float): TextUnit = (baseSp * scale).sp

/**
 * HOME with an app token: the scene photo, the gate's state and its commands; in hall recovery
 * mode the hold-to-jog buttons and "Задать 0".
 */
@Composable
internal fun ControlScreen(
    controller: MqttController,
    settingsState: MutableState<GateSettings>,
    s: GateSnapshot,
    scale: Float,
    tab: MutableState<ProductTab>,
    photoRevision: MutableState<Int>,
) {
    val context = LocalContext.current
    // ControlScreenDp1111 and ControlScreenText1121 are used below as functions from a base Float
    // to Dp and TextUnit. dp is handed on to every button so their padding and icons scale too.
    val dp = ControlScreenDp1111(scale)
    val sp = ControlScreenText1121(scale)
    // Both conditions are needed: a hall profile, matched ignoring case so "HALL" counts, and a
    // position reported invalid. A null hallPositionValid makes null == false evaluate to false,
    // so an unknown validity does not enter recovery mode.
    val recoveryMode = s.profile.equals("hall", true) && s.hallPositionValid == false
    // Remembered without a key, so the message outlives the recovery block that sets it.
    val recoveryMessage = remember { mutableStateOf("") }
    val owner = LocalLifecycleOwner.current
    val settings = settingsState.value
    // Keyed on recoveryMode as well as the owner because the observer captures recoveryMode. When
    // it flips, the effect is disposed and a new observer that sees the current value is added.
    DisposableEffect(owner, recoveryMode) {
        // Added to a resumed lifecycle it gets ON_RESUME at once: the photo is synced whenever HOME
        // shows and when the app comes back; leaving ends a jog.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) syncPhotosOnHome(context, tab, settingsState, photoRevision)
            if (event == Lifecycle.Event.ON_PAUSE && recoveryMode) controller.stopRecoveryJog()
        }
        owner.lifecycle.addObserver(observer)
        // The block must end with a DisposableEffectResult. ProductHomeDisposable is given the
        // owner, the observer, the mode and the controller, and its result runs when a key changes
        // or HOME leaves composition.
        ProductHomeDisposable(owner, observer, recoveryMode, controller)
    }
    // The bitmap is loaded once per photoRevision and deviceId, and again only after an upload,
    // reset or sync bumps the revision or the gate changes. A null result falls back to the
    // bundled scene picture.
    val photo = remember(photoRevision.value, settings.deviceId) { GatePhotoStore.loadBitmap(context, settings.deviceId)?.asImageBitmap() }
    val photoModifier = Modifier.fillMaxWidth().height(dp(180f))
    if (photo != null) Image(photo, "Фото ворот", photoModifier, contentScale = ContentScale.Crop)
    else Image(painterResource(R.drawable.gate_scene_photo), "Фото ворот", photoModifier, contentScale = ContentScale.Crop)
    Spacer(Modifier.height(controlScreenDp(scale, 12f)))
    // A blank state shows a dash. Lines whose value is null, such as position or auto-close, are
    // left out entirely.
    Text("Состояние: ${s.state.ifBlank { "—" }}", color = WhiteP, fontSize = sp(20f))
    s.positionPct?.let { Text("Положение: $it%", color = WhiteP, fontSize = sp(15f)) }
    Text("Свет: ${s.light.ifBlank { "—" }}", color = WhiteP, fontSize = sp(15f))
    s.autoCloseSeconds?.let { Text("Автозакрытие: $it с", color = WhiteP, fontSize = sp(15f)) }
    Text("Канал: ${s.transport.ifBlank { "—" }}", color = MutedP, fontSize = sp(13f))
    if (s.statusMessage.isNotBlank()) Text(s.statusMessage, color = MutedP, fontSize = sp(13f))
    if (s.lastError.isNotBlank()) Text(s.lastError, color = Color(0xFFFF8A80), fontSize = sp(13f))
    Spacer(Modifier.height(dp(12f)))
    Row {
        CommandButton("Открыть", IconKind.OPEN, dp) { controller.publishCommand("open") }
        CommandButton("Стоп", IconKind.STOP, dp) { controller.stopSafely() }
        CommandButton("Закрыть", IconKind.CLOSE, dp) { controller.publishCommand("close") }
    }
    Row {
        CommandButton("Калитка", IconKind.WICKET, dp) { controller.publishCommand("wicket") }
        CommandButton("Свет", IconKind.BULB, dp) { controller.publishCommand("light") }
    }
    // The reset button shows only while the snapshot reports an emergency. The readable error line
    // also needs a code, so an emergency with a blank code shows just the button.
    if (s.emergencyActive) {
        if (s.gateError.isNotBlank()) Text(humanError(s.gateError), color = Color(0xFFFF8A80), fontSize = sp(15f))
        CommandButton("Сбросить ошибку", IconKind.WARNING, dp) { controller.publishCommand("reset-error") }
    }
    if (recoveryMode) {
        Text("Положение ворот потеряно: удерживайте кнопку, чтобы сдвинуть ворота, затем задайте 0", color = WhiteP, fontSize = sp(13f))
        Row {
            // Jog directions are passed as upper-case names, unlike the lower-case command strings
            // above. Both buttons stop through the same controller method.
            HoldButton("Удерживать: открыть", dp, { controller.startRecoveryJog("OPEN") }, controller::stopRecoveryJog)
            HoldButton("Удерживать: закрыть", dp, { controller.startRecoveryJog("CLOSE") }, controller::stopRecoveryJog)
        }
        // The first callback argument is ignored; whatever message comes back, success or not, is
        // shown below.
        CommandButton("Задать 0", IconKind.CHECK, dp) { controller.setRecoveryZero { _, message -> recoveryMessage.value = message } }
    }
    // Stays after a zero ends recovery mode.
    if (recoveryMessage.value.isNotBlank()) Text(recoveryMessage.value, color = MutedP, fontSize = sp(13f))
}

@Composable
private fun CommandButton(label: String, icon: IconKind, dp: (Float) -> Dp, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.padding(dp(4f))) {
        IconPlaceholder(icon, dp)
        Spacer(Modifier.width(dp(6f)))
        Text(label)
    }
}

// A press starts the jog; release, cancel or leaving the screen stops it.
@Composable
private fun HoldButton(label: String, dp: (Float) -> Dp, onStart: () -> Unit, onStop: () -> Unit) {
    // Padding before background leaves an unshaded outer margin, and padding after it sets the
    // inset inside the shaded box. pointerInput is keyed on label, so the press detector restarts
    // only when the label changes.
    Box(
        Modifier.padding(dp(4f)).background(Color(0xFF37474F), RoundedCornerShape(dp(8f)))
            .pointerInput(label) { detectTapGestures(onPress = { holdRecovery(onStart, onStop) }) }
            .padding(dp(12f)),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = WhiteP) }
}

/** A plain placeholder shape for each icon, one colour a kind. */
@Composable
private fun IconPlaceholder(kind: IconKind, dp: (Float) -> Dp) {
    // Kinds not listed, such as CHECK on the zero button, fall to the grey default.
    val color = when (kind) {
        IconKind.OPEN -> Color(0xFF66BB6A)
        IconKind.STOP -> Color(0xFFEF5350)
        IconKind.CLOSE -> Color(0xFF42A5F5)
        IconKind.WICKET -> Color(0xFFAB47BC)
        IconKind.BULB -> Color(0xFFFFCA28)
        IconKind.WARNING -> Color(0xFFFF7043)
        else -> Color(0xFFB0BEC5)
    }
    Box(Modifier.size(dp(14f)).background(color, CircleShape))
}
