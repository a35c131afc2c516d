/*
 * Starts the app and holds the state every screen shares. GateApp builds the settings store, the
 * live snapshot, the event list and a single controller, then sends the chosen tab to setup,
 * control, events or settings content. Controller callbacks replace the snapshot, persist it for
 * the widgets when a field they show changes, and save the settings the controller changes. Update
 * releases arrive in intent extras, on create or on a new intent, and go into updatePrompt, which
 * keeps a dialog open until it is cleared. onResume carries on an install that was waiting on the
 * permission screen.
 */
package com.elvoria.gate

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/**
 * Shared text colours, also used by the control and settings screens.
 */
val WhiteP = Color(0xFFFFFFFF)
val MutedP = Color(0xFF9AA4B2)
private val BackgroundP = Color(0xFF101418)

/**
 * The app's start: the settings, one MqttController, and the HOME, events and settings tabs.
 */
class MainActivity : ComponentActivity() {
    // Held in the activity rather than in composition so that onNewIntent can set it; GateApp
    // shows the update dialog while it is non-null.
    private val updatePrompt = mutableStateOf<GateAppUpdate?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updatePrompt.value = directUpdate(intent)
        // What the Bluetooth fallback and the update notification check for.
        val wanted = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else listOf(Manifest.permission.ACCESS_FINE_LOCATION)) +
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
        // Only permissions not yet granted are requested, with request code 1. When all are
        // granted, no request is made.
        wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            .takeIf { it.isNotEmpty() }?.let { requestPermissions(it.toTypedArray(), 1) }
        setContent { GateApp(this, updatePrompt) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without an update URL leaves a prompt that is already shown as it is, instead
        // of clearing it.
        directUpdate(intent)?.let { updatePrompt.value = it }
    }

    override fun onResume() {
        super.onResume()
        // An install that waited for the permission screen goes on when the user comes back.
        GateInAppInstaller.continuePendingInstall(this)
    }

    // The update notification's "Обновить" opens the app with the release in its extras.
    private fun directUpdate(intent: Intent?): GateAppUpdate? {
        // The URL is the only required extra. A missing version becomes "", a missing code 0L, and
        // the fourth argument is an empty list.
        val url = intent?.getStringExtra(EXTRA_DIRECT_UPDATE_URL) ?: return null
        return GateAppUpdate(intent.getStringExtra(EXTRA_DIRECT_UPDATE_VERSION).orEmpty(), intent.getLongExtra(EXTRA_DIRECT_UPDATE_CODE, 0L), url, emptyList())
    }
}

@Composable
private fun GateApp(activity: MainActivity, updatePrompt: MutableState<GateAppUpdate?>) {
    // Remembered once, so settings are read from storage only at start; after that, changes go to
    // settings.value and the store together.
    val store = remember { SettingsStore(activity) }
    val settings = remember { mutableStateOf(store.load()) }
    val snapshot = remember { mutableStateOf(GateSnapshot()) }
    val events = remember { mutableStateListOf<ProductEvent>() }
    val tab = remember { mutableStateOf(ProductTab.HOME) }
    val photoRevision = remember { mutableStateOf(0) }
    // Created once. The listener runs for every new snapshot and compares it with the one it
    // replaces.
    val controller = remember {
        MqttController(
            activity,
            listener = { s ->
                val old = snapshot.value
                snapshot.value = s
                // The widgets show the connection, the state and the position.
                if (s.connected != old.connected || s.state != old.state || s.positionPct != old.positionPct) {
                    // Status-message or light changes skip this write.
                    saveSnapshot(store, snapshot)
                    refreshGateWidgets(activity)
                }
                if (s.gateError != old.gateError) reportGateError(snapshot, events)
            },
            settingsChanged = { s ->
                store.save(s)
                settings.value = s
            },
        )
    }
    // Keyed on the remembered controller, so connecting, update scheduling and the first update
    // check run once when GateApp enters composition. GateControllerDisposable supplies what runs
    // when it leaves.
    DisposableEffect(controller) {
        autoConnect(controller, settings)
        GateUpdateScheduler.schedule(activity)
        GateUpdateChecker.checkAndNotifyAsync(activity)
        GateControllerDisposable(controller)
    }
    // Width relative to 390dp, clamped. 320dp gives 0.82, raised to 0.85; 600dp gives 1.54, cut to
    // 1.3; 390dp gives 1.0.
    val scale = (LocalConfiguration.current.screenWidthDp / 390f).coerceIn(0.85f, 1.3f)
    MaterialTheme(colorScheme = darkColorScheme()) {
        Column(Modifier.fillMaxSize().background(BackgroundP)) {
            // The tab index is the ProductTab ordinal, so the titles must stay in HOME, EVENTS,
            // SETTINGS order.
            TabRow(selectedTabIndex = tab.value.ordinal) {
                listOf("Ворота", "События", "Настройки").forEachIndexed { i, title ->
                    Tab(selected = tab.value.ordinal == i, onClick = { tab.value = ProductTab.entries[i] }, text = { Text(title) })
                }
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                when (tab.value) {
                    // Setup shows only when a service address is set but there is no token yet.
                    // With no service address, HOME goes straight to the control screen.
                    ProductTab.HOME -> if (settings.value.appToken.isBlank() && settings.value.apiBaseUrl.isNotBlank()) {
                        SetupScreen(controller, store, settings, snapshot.value)
                    } else {
                        ControlScreen(controller, settings, snapshot.value, scale, tab, photoRevision)
                    }
                    ProductTab.EVENTS -> {
                        if (events.isEmpty()) Text("Событий пока нет", color = MutedP)
                        // addEvent puts the newest first, so this reads from newest to oldest.
                        events.forEach { Text("${it.source}: ${it.text}", color = WhiteP, modifier = Modifier.padding(vertical = 4.dp)) }
                    }
                    ProductTab.SETTINGS -> SettingsScreen(activity, controller, store, settings, scale, photoRevision)
                }
            }
        }
        // Drawn after the column inside the theme, so the dialog sits over any tab. Dismissing it
        // or pressing Позже clears the prompt.
        updatePrompt.value?.let { update -> UpdatePrompt(activity, update) { updatePrompt.value = null } }
    }
}

@Composable
private fun UpdatePrompt(activity: MainActivity, update: GateAppUpdate, close: () -> Unit) {
    // Null until the installer reports progress, so no percentage shows before a download starts.
    val progress = remember { mutableStateOf<Int?>(null) }
    val state = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Обновление Gate ${update.version}") },
        text = {
            Column {
                progress.value?.let { Text("$it%") }
                if (state.value.isNotBlank()) Text(state.value)
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error.value = ""
                GateInAppInstaller.downloadAndInstall(activity, update, { progress.value = it }, { state.value = it }, { error.value = it })
            }) { Text("Обновить") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Позже") } },
    )
}
