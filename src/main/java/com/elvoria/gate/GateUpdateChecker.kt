/*
 * Asks a remote JSON endpoint whether a newer build exists and, if so, posts a notification with
 * an update action and a later action. findAvailableUpdate fetches the data and filters it against
 * the installed version code and any snooze. checkAndNotify adds a once-a-day limit for each
 * version code and builds the notification. snooze and checkAndNotify keep their state in the same
 * private preferences file. Both the check and the notify step do blocking network I/O, so they
 * run on worker threads, as checkAndNotifyAsync and GateUpdateJobService start them.
 */
package com.elvoria.gate

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.min

import org.json.JSONObject

object GateUpdateChecker {

    /**
     * Returns null on a non-2xx status, on a version_code of zero or less, on a blank version, on
     * a code not above the installed one, or while that exact code is snoozed. Network and JSON
     * exceptions reach the caller.
     */
    fun findAvailableUpdate(context: Context): GateAppUpdate? {
        val connection = URL(UPDATE_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 3500
        connection.readTimeout = 3500
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        return try {
            // A return inside try still runs the finally block, so the connection is disconnected
            // on every path.
            if (connection.responseCode !in 200..299) return null

            val json = connection.inputStream.bufferedReader().use { it.readText() }
            val data = JSONObject(json)
            val latestCode = data.optLong("version_code", 0L)
            val latestVersion = data.optString("version", "").trim()
            if (latestCode <= 0L || latestVersion.isBlank()) return null

            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28; older releases expose just the int
            // versionCode.
            val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }

            if (latestCode <= currentCode) return null

            val state = context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val snoozedCode = state.getLong("snooze_code", 0L)
            val snoozedUntil = state.getLong("snooze_until", 0L)
            // The snooze matches only the exact code stored, so a higher code from the server
            // shows up even inside the 24-hour window.
            if (snoozedCode == latestCode && now < snoozedUntil) return null

            val changes = mutableListOf<String>()
            val changesArray = data.optJSONArray("changes")
            if (changesArray != null) {
                // This reads at most the first five entries and drops blank ones without reading
                // further, so six entries with index 2 blank give four changes.
                for (index in 0 until min(changesArray.length(), 5)) {
                    val item = changesArray.optString(index).trim()
                    if (item.isNotBlank()) changes.add(item)
                }
            }

            // A missing or blank download_url falls back to the fixed download address.
            return GateAppUpdate(
                version = latestVersion,
                versionCode = latestCode,
                downloadUrl = data.optString("download_url", "https://update-server.example/download/Gate.apk").trim()
                    .ifBlank { "https://update-server.example/download/Gate.apk" },
                changes = changes
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only one snoozed code is stored, and snoozing another code replaces it; the window is 24 ×
     * 60 × 60 × 1000 = 86,400,000 ms.
     */
    fun snooze(context: Context, versionCode: Long) {
        context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
            .putLong("snooze_code", versionCode)
            .putLong("snooze_until", System.currentTimeMillis() + 24L * 60L * 60L * 1000L)
            .apply()
    }

    /**
     * The application context keeps the untracked thread from holding an Activity.
     */
    fun checkAndNotifyAsync(context: Context) {
        val appContext = context.applicationContext
        Thread { checkAndNotify(appContext) }.start()
    }

    /**
     * Every exception is swallowed, so a failed check posts nothing and leaves the throttle state
     * unchanged.
     */
    fun checkAndNotify(context: Context) {
        try {
            val update = findAvailableUpdate(context) ?: return
            val state = context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val lastCode = state.getLong("last_notified_code", 0L)
            val lastAt = state.getLong("last_notified_at", 0L)
            // A code already notified comes back only after 24 hours, while a new code notifies at
            // once: after code 42 at time T, a run at T+3h returns for 42 but goes on for 43.
            if (lastCode == update.versionCode && now - lastAt < 24L * 60L * 60L * 1000L) return

            // On Android 13 and later, a missing notification permission returns before anything
            // is recorded, so a later grant lets the next run notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose ID already exists does not reset the user's settings for
            // it, so this runs on every notify.
            manager.createNotificationChannel(
                NotificationChannel(UPDATE_CHANNEL, "Обновления Gate", NotificationManager.IMPORTANCE_DEFAULT)
            )

            // The update details go to MainActivity as extras, and SINGLE_TOP with CLEAR_TOP
            // reuses an existing instance rather than stacking a new one.
            val updateIntent = Intent(context, MainActivity::class.java).apply {
                putExtra(EXTRA_DIRECT_UPDATE_URL, update.downloadUrl)
                putExtra(EXTRA_DIRECT_UPDATE_VERSION, update.version)
                putExtra(EXTRA_DIRECT_UPDATE_CODE, update.versionCode)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The request code is the version code, and FLAG_UPDATE_CURRENT replaces the extras of
            // a pending intent with the same code.
            val updatePending = PendingIntent.getActivity(
                context,
                update.versionCode.toInt(),
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val laterIntent = Intent(context, GateUpdateLaterReceiver::class.java).apply {
                putExtra("version_code", update.versionCode)
            }
            // The later action goes to GateUpdateLaterReceiver with the version code as an extra,
            // using the update request code plus 10,000.
            val laterPending = PendingIntent.getBroadcast(
                context,
                update.versionCode.toInt() + 10_000,
                laterIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val changesText = if (update.changes.isEmpty()) {
                "Доступна новая версия приложения."
            } else {
                update.changes.joinToString("\n") { "• $it" }
            }
            // The collapsed text shows only the first change, or generic text when there are none.
            val shortText = update.changes.firstOrNull() ?: "Доступна новая версия приложения"

            val notification = Notification.Builder(context, UPDATE_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Доступно обновление Gate ${update.version}")
                .setContentText(shortText)
                .setStyle(Notification.BigTextStyle().bigText(changesText))
                .setContentIntent(updatePending)
                .addAction(Notification.Action.Builder(null, "Обновить", updatePending).build())
                .addAction(Notification.Action.Builder(null, "Позже", laterPending).build())
                .setAutoCancel(true)
                .build()

            // A fixed ID means each newer notification replaces the previous one.
            manager.notify(UPDATE_NOTIFICATION_ID, notification)
            // The throttle is recorded only after notify has been called.
            state.edit()
                .putLong("last_notified_code", update.versionCode)
                .putLong("last_notified_at", now)
                .apply()
        } catch (_: Exception) {
            // Update check failures are ignored.
        }
    }
}
