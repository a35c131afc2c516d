/*
 * Exercises the app's self-update and the large widget against UpdateServerStub, CloudStub and
 * Robolectric's system shadows. Each update test builds a real APK with aapt, serves it over
 * HTTPS, and first points the default HTTPS socket factory at that server's SSL context. The
 * update job is run by hand from the job scheduler's pending entry, the update prompt is opened
 * through MainActivity's direct-update extras, and the install result is delivered by sending the
 * app's own pending broadcast. The widget test taps the widget's views and watches its state text
 * follow the cloud's answers, then the app.
 */
package com.elvoria.gate

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.widget.TextView
import java.io.File
import java.util.Random
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import stubs.UpdateServerStub

@RunWith(RobolectricTestRunner::class)
class UpdateAndWidgetTest : StandInTest() {
    private val app = context as Application
    /**
     * The notification manager's shadow, used to list what the app has posted.
     */
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)!!)

    /** An APK of this package with [code], padded past 1 MB, made with aapt. */
    private fun apk(code: Long): File {
        // One directory per version code, so builds for different codes do not overwrite each
        // other.
        val dir = File(context.cacheDir, "apk-$code").apply { mkdirs() }
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.elvoria.gate" android:versionCode="$code" android:versionName="1.0.$code"/>""")
        File(dir, "assets").mkdirs()
        // About 1.1 MB of random bytes, seeded with the code so a given code always gives the same
        // file.
        File(dir, "assets/pad.bin").writeBytes(ByteArray(1_100_000).also { Random(code).nextBytes(it) })
        val out = File(dir, "Gate.apk")
        // Needs aapt and a framework-res.apk at this path; -f overwrites an earlier build and -F
        // names the output.
        val p = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).redirectErrorStream(true).start()
        // Reading the merged output drains the pipe so aapt cannot block on it before waitFor.
        p.inputStream.readBytes()
        // A failed build stops the test here, not later on a missing file.
        assertEquals(0, p.waitFor())
        return out
    }

    /**
     * apkCode lets the server announce one version while serving an APK built as another.
     */
    private fun updateServer(code: Long, apkCode: Long = code) =
        UpdateServerStub("1.0.$code", code, apk(apkCode), listOf("Быстрее подключение")).also {
            // Later HttpsURLConnections use sockets from the stub's SSL context; the setting is
            // process-wide.
            HttpsURLConnection.setDefaultSSLSocketFactory(it.sslContext().socketFactory)
        }

    /** Runs the periodic update job as the system would. */
    private fun runUpdateJob() {
        // !! fails the test when no job with UPDATE_JOB_ID is pending.
        val job = context.getSystemService(JobScheduler::class.java)!!.getPendingJob(UPDATE_JOB_ID)!!
        // The service class comes from the scheduled job itself, so whatever class the app
        // registered is run, as long as it extends GateUpdateJobService.
        val service = Robolectric.setupService(Class.forName(job.service.className).asSubclass(GateUpdateJobService::class.java))
        // JobParameters has no public constructor, so a shadow-made instance is passed.
        service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java))
        // The job counts as done only once it has called jobFinished.
        until("the job finished") { shadowOf(service).isJobFinished }
    }

    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun updateJobNotifiesAndLaterSnoozesThatVersion() {
        // Needed before the job runs so its notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Launching and closing the activity once leaves the update job pending for runUpdateJob.
        launch().close()
        var server = updateServer(170)
        try {
            runUpdateJob()
            val n = notifications.allNotifications.single()
            assertEquals("Доступно обновление Gate 1.0.170", title(n))
            assertEquals("• Быстрее подключение", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
            // The second action is "Позже" (later); sending its intent must remove the
            // notification.
            assertEquals(listOf("Обновить", "Позже"), n.actions.map { it.title.toString() })
            n.actions[1].actionIntent.send()
            until("the notification removed") { notifications.allNotifications.isEmpty() }
            // With the same server at 170, the second run posts nothing: that version is snoozed.
            runUpdateJob()
            assertEquals(0, notifications.allNotifications.size)
            server.stop()
            // A newer code, 171, is not covered by the snooze and is announced again.
            server = updateServer(171)
            runUpdateJob()
            assertEquals("Доступно обновление Gate 1.0.171", title(notifications.allNotifications.single()))
        } finally {
            server.stop()
        }
    }

    @Test
    fun updatePromptChecksTheApkWaitsForThePermissionAndInstalls() {
        // Announces 172 but serves an APK built as 173, so the app's check of the downloaded
        // package must catch the mismatch.
        val server = updateServer(172, apkCode = 173)
        try {
            val update = Intent(context, MainActivity::class.java).putExtra(EXTRA_DIRECT_UPDATE_URL, "https://updates.example:443/download/Gate-172.apk")
                .putExtra(EXTRA_DIRECT_UPDATE_VERSION, "1.0.172").putExtra(EXTRA_DIRECT_UPDATE_CODE, 172L)
            SettingsStore(context).save(GateSettings(apiBaseUrl = cloud.baseUrl))
            val scenario = androidx.test.core.app.ActivityScenario.launch<MainActivity>(update)
            waitFor("Обновление Gate 1.0.172")
            click("Обновить")
            // The mismatch is reported, and since the later allSessions.single() finds one
            // session, this attempt left no install session behind.
            waitFor("Версия APK не совпадает")
            scenario.close()
        } finally {
            server.stop()
        }
        val good = updateServer(174)
        try {
            val update = Intent(context, MainActivity::class.java).putExtra(EXTRA_DIRECT_UPDATE_URL, "https://updates.example:443/download/Gate-174.apk")
                .putExtra(EXTRA_DIRECT_UPDATE_VERSION, "1.0.174").putExtra(EXTRA_DIRECT_UPDATE_CODE, 174L)
            val scenario = androidx.test.core.app.ActivityScenario.launch<MainActivity>(update)
            click("Обновить")
            // Without the install permission the settings screen opens and the APK waits.
            until("the permission screen") { shadowOf(app).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
            // After granting the permission, taking the activity through STARTED to RESUMED lets
            // the waiting APK go on to be installed.
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
            // The install was committed with the app's result receiver; the system answers it.
            val session = context.packageManager.packageInstaller.allSessions.single().sessionId
            // FLAG_NO_CREATE returns the app's existing PendingIntent with this request code,
            // component and action, or null, which !! turns into a failure; FLAG_MUTABLE lets the
            // fill-in extras through.
            val result = PendingIntent.getBroadcast(context, session, Intent(context, GateInstallResultReceiver::class.java)
                .setAction("com.elvoria.gate.INSTALL_RESULT"), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            // The fill-in intent carries STATUS_SUCCESS, and the receiver answers with the "Gate
            // обновлён" toast.
            result.send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
            until("the result") { ShadowToast.getTextOfLatestToast() == "Gate обновлён" }
            scenario.close()
        } finally {
            good.stop()
        }
    }

    @Test
    fun widgetCommandsReachTheCloudAndTheWidgetsFollowTheApp() {
        // Owner settings with a real provisioned token, saved without launching the app.
        SettingsStore(context).save(GateSettings(apiBaseUrl = cloud.baseUrl, deviceId = GATE, appToken = ownerToken(), accessRole = "OWNER"))
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val large = widgets.createWidget(LargeGateWidgetProvider::class.java, R.layout.gate_widget_large)
        // Clicking a view of the rendered widget fires its click intent.
        fun tap(button: Int) = widgets.getViewFor(large).findViewById<TextView>(button)!!.performClick()
        fun state() = widgets.getViewFor(large).findViewById<TextView>(R.id.widgetLargeState)!!.text.toString()
        // The cloud holds movement commands for 3 s, so the CLOSE pair below meets an OPEN still
        // pending.
        cloud.commandDelayMs = 3000
        // The first tap asks for confirmation and the second one sends.
        tap(R.id.widgetOpen); tap(R.id.widgetOpen)
        until("the command sent") { state() == "Команда отправлена" }
        // The pair reached the cloud as a single OPEN.
        assertEquals(listOf("OPEN"), cloud.commands)
        tap(R.id.widgetClose); tap(R.id.widgetClose)
        // CLOSE arrives while OPEN is pending, so the cloud refuses it with 409 and the widget
        // shows the server error.
        until("the service's refusal") { state() == "Ошибка сервера: 409" }
        cloud.commandDelayMs = 0
        // launch(null) keeps the saved settings; once the app runs, the widget must show the gate
        // as opened.
        launch(null)
        until("the widget following the app") { state() == "Gate · Открыты" }
    }
}
