/*
 * Checks, without any server, that the widgets render a saved snapshot and need two taps to
 * confirm, that SettingsStore keeps settings and the widget snapshot across new instances, and
 * that the update notification's Later receiver snoozes a version. Everything runs on
 * Robolectric's shadows of the widget, notification and looper services. Every widget click is
 * followed by idling the main looper, so its broadcast is handled before the views are read.
 */
package com.elvoria.gate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsAndStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * Reads the text of a TextView in the widget's current rendered view; !! fails if the layout
     * lacks it.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()

    @Test
    fun placedWidgetsShowTheSavedStateAndAskForConfirmation() {
        // The snapshot is saved before the widgets exist, so their very first render shows it.
        saveSnapshot(SettingsStore(context), mutableStateOf(GateSnapshot(connected = true, state = "OPENED", positionPct = 40)))
        val small = widgets.createWidget(SmallGateWidgetProvider::class.java, R.layout.gate_widget_small)
        val large = widgets.createWidget(LargeGateWidgetProvider::class.java, R.layout.gate_widget_large)
        assertEquals("Открыты", text(small, R.id.widgetState))
        assertEquals("Закрыть", text(small, R.id.widgetMainButton))
        assertEquals("Gate · Открыты", text(large, R.id.widgetLargeState))
        // A positionPct of 40 shows as 40% after the connection text.
        assertEquals("Сервер подключен · 40%", text(large, R.id.widgetLargeSub))

        widgets.getViewFor(large).findViewById<TextView>(R.id.widgetOpen)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first tap only arms a confirmation, and the prompt appears on both widgets.
        assertEquals("Повторите нажатие для подтверждения", text(small, R.id.widgetState))
        assertEquals("Повторите нажатие для подтверждения", text(large, R.id.widgetLargeState))
        // A different command starts its own confirmation instead of confirming OPEN.
        widgets.getViewFor(small).findViewById<TextView>(R.id.widgetMainButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Повторите нажатие для подтверждения", text(large, R.id.widgetLargeState))

        // A second tap after the 4 s window asks again.
        Thread.sleep(4100)
        widgets.getViewFor(small).findViewById<TextView>(R.id.widgetMainButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Повторите нажатие для подтверждения", text(large, R.id.widgetLargeState))
        widgets.getViewFor(small).findViewById<TextView>(R.id.widgetMainButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The second tap within the window confirms, but with no device ID or token saved the
        // widget asks to connect Gate by ID and key first.
        assertEquals("Сначала подключите Gate по ID и ключу", text(large, R.id.widgetLargeState))
    }

    @Test
    fun settingsAndWidgetSnapshotSurviveANewStore() {
        val settings = GateSettings(host = "127.0.0.1", port = 1883, tls = false, deviceId = "GATE-ABCD", appToken = "t1", accessRole = "OWNER", bleSecret = "ab".repeat(32))
        // Each step makes a new SettingsStore, so values must come back from storage rather than
        // from one instance.
        SettingsStore(context).save(settings)
        SettingsStore(context).saveWidgetSnapshot(GateSnapshot(connected = true, state = "CLOSING", positionPct = 7))
        assertEquals(settings, SettingsStore(context).load())
        val snapshot = SettingsStore(context).loadWidgetSnapshot()
        assertEquals(listOf(true, "CLOSING", 7), listOf(snapshot.connected, snapshot.state, snapshot.positionPct))
        SettingsStore(context).saveWidgetSnapshot(GateSnapshot())
        // Saving an empty snapshot clears the stored position: it reads back as null, not 0.
        assertEquals(null, SettingsStore(context).loadWidgetSnapshot().positionPct)
    }

    @Test
    fun laterSnoozesThatVersionAndRemovesTheNotification() {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(UPDATE_CHANNEL, "u", NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(UPDATE_NOTIFICATION_ID, Notification.Builder(context, UPDATE_CHANNEL).setSmallIcon(android.R.drawable.stat_sys_download_done).build())
        // An explicit broadcast with version code 170, as the notification's Later action would
        // send.
        context.sendBroadcast(Intent(context, GateUpdateLaterReceiver::class.java).putExtra("version_code", 170L))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // The snoozed code is kept in UPDATE_PREFS under snooze_code; the default 0 is what a
        // missing value would read as.
        assertEquals(170L, context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).getLong("snooze_code", 0L))
    }
}
