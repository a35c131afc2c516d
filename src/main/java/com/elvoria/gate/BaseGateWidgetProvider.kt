/*
 * Runs the gate home-screen widgets. onUpdate draws each widget from the stored snapshot, and
 * widget buttons send broadcasts back to the same provider class carrying a command. onReceive
 * accepts five known commands and makes movement commands wait for a second matching tap, tracked
 * in a small shared-preferences record. sendCommand then posts the command as JSON on a background
 * thread. Every status message is shown by redrawing all small and large widget instances through
 * showMessageAll, which is called again on the main thread once the request ends.
 */
package com.elvoria.gate

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import org.json.JSONObject

abstract class BaseGateWidgetProvider : AppWidgetProvider() {
    abstract val layoutId: Int

    abstract fun render(context: Context, views: RemoteViews, snapshot: GateSnapshot, message: String?)

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val snapshot = SettingsStore(context).loadWidgetSnapshot()
        ids.forEach { id ->
            val views = RemoteViews(context.packageName, layoutId)
            render(context, views, snapshot, null)
            manager.updateAppWidget(id, views)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != ACTION_WIDGET_COMMAND) return
        // A missing extra becomes an empty string and fails the check below, and a value like "
        // open" is normalised to "OPEN".
        val command = intent.getStringExtra(EXTRA_WIDGET_COMMAND)?.uppercase(Locale.ROOT)?.trim().orEmpty()
        if (command !in setOf("OPEN", "STOP", "CLOSE", "WICKET", "LIGHT")) return
        // Movement commands need a second tap of the same command within 4 seconds
        if (command in setOf("OPEN", "CLOSE", "WICKET")) {
            val prefs = context.getSharedPreferences("gate_widget_confirm", Context.MODE_PRIVATE)
            val pending = prefs.getString("command", "")
            val pendingAt = prefs.getLong("at", 0L)
            val now = System.currentTimeMillis()
            // A different command, or a repeat older than CONFIRM_WINDOW_MS, replaces the pending
            // record and waits for another tap. Example: OPEN at t, then OPEN at t+3000 with a
            // 4000 ms window, passes.
            if (pending != command || now - pendingAt > CONFIRM_WINDOW_MS) {
                prefs.edit().putString("command", command).putLong("at", now).apply()
                showMessageAll(context, "Повторите нажатие для подтверждения")
                return
            }
            // Clearing the record means a third tap starts a new confirmation instead of sending
            // again.
            prefs.edit().clear().apply()
        }
        // STOP and LIGHT skip confirmation and are sent at once.
        sendCommand(context, command)
    }

    /**
     * Unknown or blank states fall back to showing only whether the gate is connected.
     */
    protected fun stateTitle(s: GateSnapshot): String = when (s.state.uppercase(Locale.ROOT)) {
        "OPENED" -> "Открыты"
        "CLOSED" -> "Закрыты"
        "OPENING" -> "Открываются"
        "CLOSING" -> "Закрываются"
        "WICKET" -> "Калитка"
        "WICKET_OPENING" -> "Калитка"
        "ERROR", "ERROR_STATE", "EMERGENCY" -> "Авария"
        else -> if (s.connected) "Подключено" else "Нет связи"
    }

    protected fun commandIntent(context: Context, command: String, requestCode: Int): PendingIntent {
        // javaClass points the broadcast at the concrete subclass, so that provider's onReceive
        // handles the tap.
        val intent = Intent(context, javaClass).apply {
            action = ACTION_WIDGET_COMMAND
            putExtra(EXTRA_WIDGET_COMMAND, command)
        }
        // PendingIntent identity ignores extras, so each button needs its own requestCode.
        // FLAG_UPDATE_CURRENT replaces the command extra if a code is reused.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    private fun sendCommand(context: Context, command: String) {
        val settings = SettingsStore(context).load()
        if (settings.apiBaseUrl.isBlank() || settings.appToken.isBlank()) {
            showMessageAll(context, "Сначала подключите Gate по ID и ключу")
            return
        }
        showMessageAll(context, "Отправляю: $command…")
        // Network I/O runs off the main thread, and onReceive returns without waiting for it.
        Thread {
            val message = try {
                // Trimming avoids a double slash when the stored base URL ends in '/'.
                val connection = (URL("${settings.apiBaseUrl.trimEnd('/')}/api/app/command").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 6_000
                    readTimeout = 6_000
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer ${settings.appToken}")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    connection.outputStream.use { stream -> stream.write(JSONObject().put("command", command).toString().toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode completes the request. Any code outside 2xx is shown
                    // with its number, while exceptions such as timeouts fall through to the
                    // no-connection message.
                    val code = connection.responseCode
                    if (code in 200..299) "Команда отправлена" else "Ошибка сервера: $code"
                } finally { connection.disconnect() }
            } catch (_: Exception) {
                "Нет связи с сервером"
            }
            // Widget redraws are posted back to the main looper from the worker thread.
            Handler(Looper.getMainLooper()).post { showMessageAll(context, message) }
        }.start()
    }

    private fun showMessageAll(context: Context, message: String) {
        val manager = AppWidgetManager.getInstance(context)
        val snapshot = SettingsStore(context).loadWidgetSnapshot()
        // Every instance of both sizes gets the message, whichever widget was tapped. A fresh
        // provider instance is made only to call its render.
        manager.getAppWidgetIds(ComponentName(context, SmallGateWidgetProvider::class.java)).forEach { id ->
            val views = RemoteViews(context.packageName, R.layout.gate_widget_small)
            SmallGateWidgetProvider().render(context, views, snapshot, message)
            manager.updateAppWidget(id, views)
        }
        manager.getAppWidgetIds(ComponentName(context, LargeGateWidgetProvider::class.java)).forEach { id ->
            val views = RemoteViews(context.packageName, R.layout.gate_widget_large)
            LargeGateWidgetProvider().render(context, views, snapshot, message)
            manager.updateAppWidget(id, views)
        }
    }
}
