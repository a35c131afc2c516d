/*
 * Keeps one custom gate photo per device as a JPEG in the app's private files directory and keeps
 * it in step with the "/api/app/photo" endpoint under the configured base URL. Photos come either
 * from a picked content Uri or from built-in presets stored as Base64 text split across asset
 * files, and both paths produce JPEG bytes at quality 90. syncFromServer, upload and
 * resetToDefault each do their HTTP work on a new background thread and post the outcome to the
 * main looper. The local cache file is written only after a changed download or an accepted
 * upload, and removed after a 404 or a successful delete.
 */
package com.elvoria.gate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt

object GatePhotoStore {
    /**
     * Handler on the main looper; background results are posted through it so callbacks run on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Uppercases the id, keeps only letters, digits, '-' and '_', and cuts it to 64 characters.
     * Example: "ab:12/c" becomes "AB12C". Ids that differ only in case or in dropped characters
     * map to the same file.
     */
    private fun safeDeviceId(deviceId: String): String =
        deviceId.uppercase()
            .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            .take(64)

    private fun cacheFile(context: Context, deviceId: String): File =
        File(context.filesDir, "gate_scene_custom_${safeDeviceId(deviceId)}.jpg")

    fun hasCustom(context: Context, deviceId: String): Boolean =
        deviceId.isNotBlank() && cacheFile(context, deviceId).isFile

    /**
     * Returns null for a blank id, a missing file, or a decode that throws.
     */
    fun loadBitmap(context: Context, deviceId: String): Bitmap? {
        if (deviceId.isBlank()) return null
        val file = cacheFile(context, deviceId)
        if (!file.isFile) return null
        return runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
    }

    /**
     * Writes to a ".tmp" sibling and renames it over the target so readers normally see the old
     * file or the complete new one. If the rename fails, it writes the target directly and deletes
     * the temp file.
     */
    private fun saveCache(context: Context, deviceId: String, bytes: ByteArray) {
        val file = cacheFile(context, deviceId)
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            file.writeBytes(bytes)
            tmp.delete()
        }
    }

    /**
     * Delete errors are swallowed, and a missing file is not treated as an error.
     */
    private fun clearCache(context: Context, deviceId: String) {
        runCatching { cacheFile(context, deviceId).delete() }
    }


    /**
     * Re-encodes a decoded preset at quality 90, the same quality prepareJpeg uses, and throws if
     * compress reports failure.
     */
    private fun bitmapToJpeg(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        if (!ok) throw IllegalArgumentException("Не удалось подготовить встроенное фото")
        return out.toByteArray()
    }

    /**
     * Joins the text of the named assets in list order, Base64-decodes the joined string, and
     * decodes the result as an image. The list order matters because each asset holds a
     * consecutive piece of one Base64 string. A missing asset, bad Base64 or undecodable bytes
     * throw.
     */
    private fun loadPresetAssetBitmap(context: Context, names: List<String>): Bitmap {
        val text = buildString {
            names.forEach { name ->
                append(context.assets.open(name).bufferedReader().use { it.readText() })
            }
        }
        val bytes = Base64.decode(text, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("Встроенное фото повреждено")
    }

    /**
     * Maps a preset key to its ordered asset pieces. An unknown key, a missing asset or corrupt
     * data all become null through runCatching.
     */
    fun loadBuiltInPresetBitmap(context: Context, preset: String): Bitmap? = runCatching {
        when (preset) {
            "preset1" -> loadPresetAssetBitmap(context, listOf("preset_exact_01_00.b64", "preset_exact_01_01.b64", "preset_exact_01_02.b64", "preset_exact_01_03.b64", "preset_exact_01_04.b64", "preset_exact_01_05.b64", "preset_exact_01_06.b64"))
            "preset2" -> loadPresetAssetBitmap(context, listOf("preset_exact_02_00.b64", "preset_exact_02_01.b64"))
            "preset3" -> loadPresetAssetBitmap(context, listOf("preset_exact_03_00.b64", "preset_exact_03_01.b64", "preset_exact_03_02.b64", "preset_exact_03_03.b64"))
            "preset4" -> loadPresetAssetBitmap(context, listOf("preset_exact_04_00.b64", "preset_exact_04_01.b64", "preset_exact_04_02.b64", "preset_exact_04_03.b64", "preset_exact_04_04.b64", "preset_exact_04_05.b64", "preset_exact_04_06.b64"))
            else -> error("Неизвестный встроенный вариант")
        }
    }.getOrNull()

    /**
     * Turns a null preset into an exception, and recycles the bitmap in finally whether
     * compression succeeds or throws.
     */
    fun loadBuiltInPresetJpeg(context: Context, preset: String): ByteArray {
        val bitmap = loadBuiltInPresetBitmap(context, preset) ?: throw IllegalArgumentException("Встроенное фото повреждено")
        try {
            return bitmapToJpeg(bitmap)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Decodes the full image from the Uri. A null stream or a non-image fails with
     * IllegalArgumentException, and use closes the stream either way.
     */
    fun prepareJpeg(context: Context, uri: Uri): ByteArray {
        val inputBitmap = context.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "Не удалось открыть фото" }
            BitmapFactory.decodeStream(input) ?: throw IllegalArgumentException("Файл не является изображением")
        }

        // Downscale only, keeping the aspect ratio, to fit within 1920x1280.
        val targetW = 1920
        val targetH = 1280
        // The scale is the smallest of the width ratio, the height ratio and 1, so images only
        // shrink. Example: 4000x3000 gives min(0.48, 0.4267, 1) = 0.4267, producing 1707x1280.
        val baseScale = minOf(
            targetW.toFloat() / inputBitmap.width.toFloat(),
            targetH.toFloat() / inputBitmap.height.toFloat(),
            1f
        )
        // coerceAtLeast(1) keeps a very thin image from rounding one side down to zero pixels.
        val scaledW = (inputBitmap.width * baseScale).roundToInt().coerceAtLeast(1)
        val scaledH = (inputBitmap.height * baseScale).roundToInt().coerceAtLeast(1)
        val prepared = if (baseScale < 1f) {
            Bitmap.createScaledBitmap(inputBitmap, scaledW, scaledH, true)
        } else {
            inputBitmap
        }

        val out = ByteArrayOutputStream()
        val ok = prepared.compress(Bitmap.CompressFormat.JPEG, 90, out)
        if (!ok) throw IllegalArgumentException("Не удалось подготовить фото")
        // Recycles the scaled copy only when one was created, then the source. The JPEG bytes
        // already sit in out at this point.
        if (prepared != inputBitmap) prepared.recycle()
        inputBitmap.recycle()
        val bytes = out.toByteArray()
        // Rejects encoded results larger than 8 MiB (8,388,608 bytes).
        if (bytes.size > 8 * 1024 * 1024) throw IllegalArgumentException("Фото слишком большое")
        return bytes
    }

    fun syncFromServer(context: Context, settings: GateSettings, callback: (Boolean) -> Unit = {}) {
        // Without a device id, token or base URL, the method reports false (still through the main
        // handler) and starts no thread.
        if (settings.deviceId.isBlank() || settings.appToken.isBlank() || settings.apiBaseUrl.isBlank()) {
            main.post { callback(false) }
            return
        }
        Thread {
            var changed = false
            var conn: HttpURLConnection? = null
            try {
                // trimEnd('/') avoids a doubled slash when the base URL ends with '/'.
                val url = URL(settings.apiBaseUrl.trimEnd('/') + "/api/app/photo")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 5000
                    readTimeout = 8000
                    useCaches = false
                    setRequestProperty("Authorization", "Bearer ${settings.appToken}")
                    setRequestProperty("Accept", "image/jpeg")
                }
                val code = conn.responseCode
                if (code in 200..299) {
                    val bytes = conn.inputStream.use { it.readBytes() }
                    if (bytes.isNotEmpty()) {
                        val old = cacheFile(context, settings.deviceId)
                        // Compares the download byte for byte with the cached file, so an
                        // identical photo is neither rewritten nor reported as a change.
                        val same = old.isFile && old.readBytes().contentEquals(bytes)
                        if (!same) {
                            saveCache(context, settings.deviceId, bytes)
                            changed = true
                        }
                    }
                } else if (code == 404 && hasCustom(context, settings.deviceId)) {
                    clearCache(context, settings.deviceId)
                    changed = true
                }
            } catch (_: Exception) {
                // Sync failures keep the current cache and still report through the callback.
            } finally {
                conn?.disconnect()
            }
            // The callback gets true only when the cache file was written or deleted during this
            // sync.
            main.post { callback(changed) }
        }.start()
    }

    fun upload(context: Context, settings: GateSettings, jpeg: ByteArray, callback: (Boolean, String) -> Unit) {
        // Only the OWNER role, compared ignoring case, may upload. The refusal callback runs
        // synchronously on the calling thread, not through the main handler.
        if (!settings.accessRole.equals("OWNER", ignoreCase = true)) {
            callback(false, "Менять фото может только владелец ворот")
            return
        }
        Thread {
            var status = "Не удалось загрузить фото"
            var ok = false
            var conn: HttpURLConnection? = null
            try {
                val url = URL(settings.apiBaseUrl.trimEnd('/') + "/api/app/photo")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 12000
                    doOutput = true
                    useCaches = false
                    setRequestProperty("Authorization", "Bearer ${settings.appToken}")
                    setRequestProperty("Content-Type", "image/jpeg")
                    setRequestProperty("Content-Length", jpeg.size.toString())
                }
                conn.outputStream.use { it.write(jpeg) }
                val code = conn.responseCode
                if (code in 200..299) {
                    // The cache is updated only after the server accepts the upload, so the local
                    // file matches what the server stored.
                    saveCache(context, settings.deviceId, jpeg)
                    ok = true
                    status = "Фото ворот сохранено"
                } else {
                    // Reads the error body, if any, so it can be appended to the generic failure
                    // message for codes other than 401, 403 and 413.
                    val err = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    status = when (code) {
                        401, 403 -> "Нет прав на изменение фото"
                        413 -> "Фото слишком большое"
                        else -> "Не удалось сохранить фото ($code)${if (err.isBlank()) "" else ": $err"}"
                    }
                }
            } catch (_: Exception) {
                // Any network or I/O exception replaces the status with a single
                // connection-failure message, and ok stays false.
                status = "Не удалось загрузить фото на сервер"
            } finally {
                conn?.disconnect()
            }
            main.post { callback(ok, status) }
        }.start()
    }


    fun resetToDefault(context: Context, settings: GateSettings, callback: (Boolean, String) -> Unit) {
        // Same OWNER check as upload, with the refusal also delivered synchronously.
        if (!settings.accessRole.equals("OWNER", ignoreCase = true)) {
            callback(false, "Менять фото может только владелец ворот")
            return
        }
        Thread {
            var status = "Не удалось удалить фото"
            var ok = false
            var conn: HttpURLConnection? = null
            try {
                val url = URL(settings.apiBaseUrl.trimEnd('/') + "/api/app/photo")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "DELETE"
                    connectTimeout = 5000
                    readTimeout = 8000
                    useCaches = false
                    setRequestProperty("Authorization", "Bearer ${settings.appToken}")
                }
                val code = conn.responseCode
                // 404 counts as success because the server already has no custom photo, and the
                // local copy is cleared in that case too.
                if (code in 200..299 || code == 404) {
                    clearCache(context, settings.deviceId)
                    ok = true
                    status = "Стандартная картинка восстановлена"
                } else {
                    status = when (code) {
                        401, 403 -> "Нет прав на изменение фото"
                        else -> "Не удалось удалить фото ($code)"
                    }
                }
            } catch (_: Exception) {
                status = "Не удалось связаться с сервером"
            } finally {
                conn?.disconnect()
            }
            // Whatever the outcome, exactly one callback is posted to the main thread after the
            // connection is closed.
            main.post { callback(ok, status) }
        }.start()
    }

}
