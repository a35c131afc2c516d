/*
 * Downloads an update APK over HTTPS on a worker thread, checks it, and hands it to the Android
 * package installer. downloadAndInstall streams the file into cache/updates and reports percent
 * and status text through callbacks posted to the UI thread. It then checks the file's size,
 * package name and version code, records the path and code as pending in the UPDATE_PREFS
 * preferences, and calls continuePendingInstall. Because the pending entry is kept in preferences,
 * continuePendingInstall can also be called again later, for example after the user grants install
 * permission. That method writes the APK into a PackageInstaller session and commits it, and the
 * result comes back as a broadcast to GateInstallResultReceiver.
 */
package com.elvoria.gate

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

object GateInAppInstaller {
    private const val PENDING_APK = "pending_apk_path"
    private const val PENDING_CODE = "pending_apk_code"
    /**
     * Set just before the worker thread starts and cleared in its finally block, so a second call
     * made during a download only shows a toast and returns.
     */
    @Volatile private var downloading = false

    /**
     * Each callback runs on the UI thread, and onError receives the exception message, or "ошибка"
     * when there is none.
     */
    fun downloadAndInstall(activity: Activity, update: GateAppUpdate, onProgress: (Int) -> Unit = {}, onState: (String) -> Unit = {}, onError: (String) -> Unit = {}) {
        if (downloading) { Toast.makeText(activity, "Обновление уже скачивается", Toast.LENGTH_SHORT).show(); return }
        val uri = runCatching { Uri.parse(update.downloadUrl) }.getOrNull()
        // Only HTTPS downloads from the update host are accepted
        if (uri?.scheme != "https" || uri.host != "updates.example") { onError("Некорректный адрес обновления"); return }
        downloading = true
        activity.runOnUiThread { onState("Подготовка загрузки…"); onProgress(0) }
        Thread {
            try {
                // Emptying the folder keeps only the newest download, and it also deletes an APK
                // still pending from an earlier run, which continuePendingInstall then treats as
                // gone.
                val apkDir = File(activity.cacheDir, "updates").apply { mkdirs(); listFiles()?.filter { it.isFile }?.forEach { runCatching { it.delete() } } }
                val out = File(apkDir, "Gate-${update.versionCode}.apk")
                val connection = URL(update.downloadUrl).openConnection() as HttpURLConnection
                connection.apply { requestMethod = "GET"; connectTimeout = 7_000; readTimeout = 120_000; useCaches = false; setRequestProperty("Cache-Control", "no-cache") }
                try {
                    if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}")
                    // This is -1 when the server sends no length, and in that case no percent
                    // updates appear until the final 100.
                    val total = connection.contentLengthLong
                    var copied = 0L
                    var lastPercent = -1
                    // The percent is computed in Long, so 3_000_000 of 12_000_000 bytes gives 25,
                    // and the UI is updated only when that value changes, which means at most 101
                    // posts.
                    connection.inputStream.use { input -> out.outputStream().buffered().use { output -> val buffer = ByteArray(65_536); while (true) { val read = input.read(buffer); if (read <= 0) break; output.write(buffer, 0, read); copied += read; if (total > 0L) { val percent = ((copied * 100L) / total).toInt().coerceIn(0, 100); if (percent != lastPercent) { lastPercent = percent; activity.runOnUiThread { onProgress(percent); onState("Скачивание Gate ${update.version}… $percent%") } } } } } }
                } finally { connection.disconnect() }
                // Reject truncated files and APKs that are not the expected build of this app
                if (out.length() < 1_000_000L) throw IllegalStateException("Файл обновления повреждён")
                // This returns null for a file that cannot be parsed as an APK.
                val info = activity.packageManager.getPackageArchiveInfo(out.absolutePath, 0) ?: throw IllegalStateException("Это не APK Gate")
                // longVersionCode exists from API 28, and older devices fall back to the Int
                // versionCode.
                val downloadedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                if (info.packageName != activity.packageName || downloadedCode != update.versionCode) throw IllegalStateException("Версия APK не совпадает")
                // apply updates the in-memory preferences at once, so the continuePendingInstall
                // call posted next already sees this path.
                activity.getSharedPreferences(UPDATE_PREFS, Activity.MODE_PRIVATE).edit().putString(PENDING_APK, out.absolutePath).putLong(PENDING_CODE, downloadedCode).apply()
                activity.runOnUiThread { onProgress(100); onState("Скачано. Открываю установку…"); continuePendingInstall(activity) }
            } catch (e: Exception) { val reason = e.message ?: "ошибка"; activity.runOnUiThread { onError(reason); Toast.makeText(activity, "Не удалось скачать обновление: $reason", Toast.LENGTH_LONG).show() } }
            finally { downloading = false }
        }.start()
    }

    /**
     * Returns true when a commit was made or the user was sent to the settings screen with the APK
     * still pending, and false when nothing is pending, the file is missing, or the session fails.
     */
    fun continuePendingInstall(activity: Activity): Boolean {
        val prefs = activity.getSharedPreferences(UPDATE_PREFS, Activity.MODE_PRIVATE)
        val path = prefs.getString(PENDING_APK, "").orEmpty()
        if (path.isBlank()) return false
        val apk = File(path)
        // A stale entry whose file no longer exists is cleared so later calls stop trying it.
        if (!apk.isFile) { prefs.edit().remove(PENDING_APK).remove(PENDING_CODE).apply(); return false }
        // Without the install permission, send the user to the settings screen and keep the APK pending
        if (!activity.packageManager.canRequestPackageInstalls()) { runCatching { activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))) }; Toast.makeText(activity, "Один раз разрешите Gate устанавливать обновления", Toast.LENGTH_LONG).show(); return true }
        val installer = activity.packageManager.packageInstaller
        // On API 31 and above, USER_ACTION_REQUIRED makes the system always show its confirmation
        // screen.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(activity.packageName); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED) }
        val sessionId = try { installer.createSession(params) } catch (_: Exception) { Toast.makeText(activity, "Не удалось запустить обновление Android", Toast.LENGTH_LONG).show(); return false }
        return try {
            installer.openSession(sessionId).use { session ->
                FileInputStream(apk).use { input -> session.openWrite("Gate.apk", 0L, apk.length()).use { output -> input.copyTo(output, 65_536); session.fsync(output) } }
                // Using sessionId as the request code gives each session its own PendingIntent,
                // and FLAG_MUTABLE lets the installer add the status extras that the receiver
                // reads.
                val callback = PendingIntent.getBroadcast(activity, sessionId, Intent(activity, GateInstallResultReceiver::class.java).setAction("com.elvoria.gate.INSTALL_RESULT").putExtra("session_id", sessionId), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                session.commit(callback.intentSender)
                // The pending entry is removed only after commit returns, so if writing or
                // committing throws, the session is abandoned and the APK stays pending for a
                // retry.
                prefs.edit().remove(PENDING_APK).remove(PENDING_CODE).apply()
            }
            true
        } catch (_: Exception) { runCatching { installer.abandonSession(sessionId) }; Toast.makeText(activity, "Не удалось запустить обновление Android", Toast.LENGTH_LONG).show(); false }
    }
}
