/*
 * Finds a gate controller over Bluetooth LE, connects to it, proves knowledge of a shared secret,
 * and then lets callers write commands and receive state text. Control passes from start to
 * scheduleScan and scan, then to a match in scanCallback, connectGatt, an MTU request, service
 * discovery, a challenge read, an HMAC proof write, a verdict read and finally state
 * notifications. Each discovery or auth failure disconnects, and the disconnect callback resets
 * the session fields and schedules a new scan. The generation and attempt counters let delayed
 * handler posts see that the session they were armed for has ended, so they do nothing. Results
 * leave through the three constructor callbacks, and onError also carries progress text.
 */
package com.elvoria.gate

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Callers receive state text from the controller through onState, readiness changes through
 * onReady, and both failures and progress messages through onError.
 */
class BleFallbackController(
    context: Context,
    private val onState: (String) -> Unit,
    private val onReady: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Read through a getter, so each use asks the manager for its adapter at that moment instead
     * of using one captured at construction.
     */
    private val adapter get() = manager.adapter

    private var wantedDeviceId = ""
    /**
     * Holds the secret as 64 lowercase hex characters; it is decoded into a 32-byte HMAC key only
     * when a challenge arrives.
     */
    private var secretHex = ""
    /**
     * True only while start has accepted well-formed credentials and stop has not run since;
     * delayed tasks and callbacks check it before acting.
     */
    private var fallbackEnabled = false
    private var scanning = false
    private var gatt: BluetoothGatt? = null
    private var authChar: BluetoothGattCharacteristic? = null
    private var commandChar: BluetoothGattCharacteristic? = null
    private var stateChar: BluetoothGattCharacteristic? = null
    /**
     * Counts challenge reads that returned something other than a valid challenge; after 8 retries
     * the link is dropped.
     */
    private var authChallengeReadAttempt = 0
    /**
     * Set once the proof is written, so the next auth read is taken as the verdict rather than as
     * a new challenge.
     */
    private var awaitingAuthResult = false
    /**
     * Bumped whenever an auth step starts, finishes or is abandoned; the challenge and result
     * timeouts fire only if it still equals the value captured when they were armed.
     */
    private var authGeneration = 0
    /**
     * Prevents a second discoverServices call, since both onMtuChanged and the post-connect
     * fallback timer can start discovery.
     */
    private var discoveryStarted = false
    @Volatile
    private var linkConnected = false
    /**
     * Identifies the current connect attempt so that a 5-second connect timeout left over from an
     * earlier attempt is ignored.
     */
    private var connectAttempt = 0
    /**
     * Captured by posted scan tasks; every scan stop increments it, which turns those tasks into
     * no-ops.
     */
    private var scanGeneration = 0
    private var lastScanStopMs = 0L
    /**
     * Keeps at most one scheduled scan pending at a time.
     */
    private var scanRetryScheduled = false

    @Volatile
    private var ready = false
    fun isReady(): Boolean = ready

    /**
     * Normalises the credentials and starts scanning after 250 ms, unless they are malformed or a
     * scan, link or ready session already exists. The flag is set before that check, so a call
     * with bad credentials turns the fallback off, and a call while active updates the stored
     * values without restarting. Permission, location and adapter problems go to onError, and
     * nothing is scheduled in those cases.
     */
    fun start(deviceId: String, secret: String) {
        wantedDeviceId = deviceId.trim().uppercase(Locale.ROOT)
        secretHex = secret.trim().lowercase(Locale.ROOT)
        fallbackEnabled = wantedDeviceId.isNotBlank() && secretHex.length == 64 && secretHex.all { it in "0123456789abcdef" }
        if (!fallbackEnabled || ready || gatt != null || scanning) return
        if (!hasPermissions()) {
            onError(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "Разрешите Bluetooth для приложения" else "Разрешите геолокацию для поиска Bluetooth")
            return
        }
        if (!legacyLocationReady()) {
            onError("Включите геолокацию для поиска Bluetooth")
            return
        }
        if (adapter == null || adapter?.isEnabled != true) {
            onError("Bluetooth выключен")
            return
        }

        scheduleScan(250)
    }

    /**
     * Tears everything down at once: it stops the scan, bumps the scan, auth and connect counters
     * so pending timers do nothing, disconnects and closes the link, clears the characteristics
     * and reports not ready. With gatt cleared and the flag off, a late disconnect callback for
     * the old link schedules no rescan.
     */
    fun stop() {
        fallbackEnabled = false
        scanGeneration += 1
        scanRetryScheduled = false
        try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
        scanning = false
        lastScanStopMs = SystemClock.elapsedRealtime()
        ready = false
        awaitingAuthResult = false
        authGeneration += 1
        authChallengeReadAttempt = 0
        discoveryStarted = false
        linkConnected = false
        connectAttempt += 1
        val old = gatt
        gatt = null
        try { old?.disconnect() } catch (_: Exception) {}
        try { old?.close() } catch (_: Exception) {}
        authChar = null
        commandChar = null
        stateChar = null
        onReady(false)
    }

    /**
     * Queues a write-with-response of the trimmed, uppercased command. It returns true only when a
     * link, the command characteristic and a finished authentication all exist and the platform
     * accepted the write; true does not mean the controller acted on it.
     */
    fun sendCommand(command: String): Boolean {
        val g = gatt ?: return false
        val ch = commandChar ?: return false
        if (!ready) return false
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        ch.value = command.trim().uppercase(Locale.ROOT).toByteArray(StandardCharsets.UTF_8)
        return try { g.writeCharacteristic(ch) } catch (_: Exception) { false }
    }

    /**
     * Android 12 and later need the scan and connect permissions, while older versions need fine
     * location for BLE scanning.
     */
    private fun hasPermissions(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            app.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        else app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Only Android 9 to 11 check the system location switch here; if the check throws, location is
     * treated as enabled so scanning is not blocked.
     */
    private fun legacyLocationReady(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try { lm.isLocationEnabled } catch (_: Exception) { true }
    }

    /**
     * Besides stopping the scanner, it bumps scanGeneration so that the 6-second scan window timer
     * and any pending scheduled scan become no-ops, and it records the stop time used to space
     * scans apart.
     */
    private fun markScanStopped() {
        try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
        scanning = false
        scanGeneration += 1
        scanRetryScheduled = false
        lastScanStopMs = SystemClock.elapsedRealtime()
    }

    /**
     * Posts one delayed scan, waiting for the larger of the requested delay and the remaining gap.
     * Example: a scan stopped 500 ms ago with delayMs 900 gives minGap 800 and a 900 ms wait,
     * while a stop 100 ms ago with delayMs 250 gives a 1200 ms wait. The task rechecks the state
     * and the generation, so a stop in between cancels it.
     */
    private fun scheduleScan(delayMs: Long = 900) {
        if (!fallbackEnabled || ready || gatt != null || scanning || scanRetryScheduled) return
        val generation = scanGeneration
        // Keep at least 1.3 s between stopping one scan and starting the next.
        val elapsed = SystemClock.elapsedRealtime() - lastScanStopMs
        val minGap = (1300L - elapsed).coerceAtLeast(0)
        val finalDelay = maxOf(delayMs, minGap)
        scanRetryScheduled = true
        main.postDelayed({
            scanRetryScheduled = false
            if (fallbackEnabled && !ready && gatt == null && !scanning && generation == scanGeneration) scan()
        }, finalDelay)
    }

    /**
     * Runs an unfiltered low-latency scan for at most 6 seconds, and scanCallback does the
     * matching. If less than 1.2 s has passed since the last stop, it reschedules instead, as a
     * second guard behind scheduleScan's 1.3 s gap.
     */
    private fun scan() {
        if (!fallbackEnabled || ready || gatt != null || scanning) return
        val elapsed = SystemClock.elapsedRealtime() - lastScanStopMs
        if (elapsed < 1200) {
            scheduleScan(1200L - elapsed)
            return
        }
        val scanner = adapter?.bluetoothLeScanner ?: return
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        scanning = true
        val activeGeneration = scanGeneration
        onError("BLE: сканирование")
        try {
            // If this throws, the scan state is cleared and a retry follows after 1.6 s.
            scanner.startScan(null, settings, scanCallback)
        } catch (_: Exception) {
            markScanStopped()
            onError("BLE: ошибка запуска сканирования")
            scheduleScan(1600)
            return
        }
        // When the window ends with no match, the scan is stopped and restarted 1.4 s later. A
        // match stops the scan first and bumps the generation, so this check then fails.
        main.postDelayed({
            if (scanning && scanGeneration == activeGeneration) {
                markScanStopped()
                scheduleScan(1400)
            }
        }, 6000)
    }

    private val scanCallback = object : ScanCallback() {
        // On a match, it stops scanning and connects over LE transport without autoConnect. The
        // candidate is stored at once, so further results are ignored.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!fallbackEnabled || !scanning || gatt != null) return
            val scanName = result.scanRecord?.deviceName.orEmpty().trim().uppercase(Locale.ROOT)
            // Reading the cached name can throw; that case counts as an empty name.
            val cachedName = try { result.device.name.orEmpty().trim().uppercase(Locale.ROOT) } catch (_: Exception) { "" }
            val hasService = result.scanRecord?.serviceUuids?.any { it.uuid == BleFallbackSpec.serviceUuid } == true
            // A match on any one of these is enough: advertised name, cached device name, or the
            // advertised service UUID of a device with no name (a named one is another gate).
            if (scanName != wantedDeviceId && cachedName != wantedDeviceId && !(hasService && scanName.isEmpty() && cachedName.isEmpty())) return
            markScanStopped()
            onError("BLE: найден, подключение")
            try {
                val device = result.device
                val candidate = device.connectGatt(app, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                gatt = candidate
                linkConnected = false
                connectAttempt += 1
                val attempt = connectAttempt
                // If onConnectionStateChange has not reported a link within 5 s and no newer
                // attempt has replaced this one, the candidate is closed and scanning resumes.
                main.postDelayed({
                    if (fallbackEnabled && connectAttempt == attempt && gatt === candidate && !linkConnected) {
                        onError("BLE: тайм-аут подключения, повторяю")
                        gatt = null
                        try { candidate.disconnect() } catch (_: Exception) {}
                        try { candidate.close() } catch (_: Exception) {}
                        scheduleScan(900)
                    }
                }, 5000)
            } catch (e: Exception) {
                gatt = null
                linkConnected = false
                onError("BLE: ${e.message ?: "ошибка подключения"}")
                scheduleScan(1200)
            }
        }
        // Passes each batched result through onScanResult and stops as soon as one of them has
        // started a connection.
        override fun onBatchScanResults(results: MutableList<ScanResult>) { for (r in results) { if (!fallbackEnabled || !scanning || gatt != null) break; onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r) } }
        // Any scan failure clears the scan state and retries, waiting longer when the scanner
        // reports that a scan is already running.
        override fun onScanFailed(errorCode: Int) {
            if (!fallbackEnabled) return
            markScanStopped()
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                onError("BLE: скан занят, повторяю")
                scheduleScan(1800)
            } else {
                onError("BLE: ошибка сканирования $errorCode")
                scheduleScan(1600)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // On a successful connect, it asks for a 185-byte MTU and lets onMtuChanged start
        // discovery. If that request is not accepted, discovery starts at once, and a 1.8 s timer
        // starts it anyway if neither path has. On a disconnect from any cause, it closes the
        // object, clears all session state and, while enabled, rescans after 1.4 s.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt = g
                linkConnected = true
                onError("BLE: GATT подключён")
                discoveryStarted = false
                val mtuRequested = try { g.requestMtu(185) } catch (_: Exception) { false }
                if (!mtuRequested) startDiscovery(g)
                main.postDelayed({
                    if (fallbackEnabled && gatt === g && !ready && !discoveryStarted) startDiscovery(g)
                }, 1800)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkConnected = false
                ready = false
                onReady(false)
                try { g.close() } catch (_: Exception) {}
                if (gatt === g) gatt = null
                authChar = null; commandChar = null; stateChar = null
                discoveryStarted = false
                awaitingAuthResult = false
                authGeneration += 1
                authChallengeReadAttempt = 0
                if (fallbackEnabled) scheduleScan(1400)
            }
        }

        // An MTU of 67 leaves 64 bytes of ATT payload after the 3-byte header, which fits the
        // 64-character hex proof in one write, so a smaller agreed value fails the session. A
        // failed negotiation still goes on to discovery with the current MTU.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (gatt !== g || !fallbackEnabled || ready) return
            onError("BLE: MTU $mtu")
            if (status == BluetoothGatt.GATT_SUCCESS && mtu < 67) {
                fail("BLE MTU too small: $mtu")
                try { g.disconnect() } catch (_: Exception) {}
                return
            }
            startDiscovery(g)
        }

        // Requires the service and all three characteristics, then reads the auth characteristic
        // to get the challenge. Bumping the counter before the read makes any earlier challenge
        // timer stale. The 6.5 s timer drops the link if no auth step has advanced the counter by
        // then.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("BLE service discovery failed: $status")
                try { g.disconnect() } catch (_: Exception) {}
                return
            }
            onError("BLE: сервис найден, авторизация")
            val svc = g.getService(BleFallbackSpec.serviceUuid) ?: run {
                fail("BLE service not found")
                try { g.disconnect() } catch (_: Exception) {}
                return
            }
            authChar = svc.getCharacteristic(BleFallbackSpec.authUuid)
            commandChar = svc.getCharacteristic(BleFallbackSpec.commandUuid)
            stateChar = svc.getCharacteristic(BleFallbackSpec.stateUuid)
            if (authChar == null || commandChar == null || stateChar == null) {
                fail("BLE characteristics missing")
                try { g.disconnect() } catch (_: Exception) {}
                return
            }
            awaitingAuthResult = false
            authChallengeReadAttempt = 0
            authGeneration += 1
            val challengeGeneration = authGeneration
            val readStarted = try { g.readCharacteristic(authChar) } catch (_: Exception) { false }
            if (!readStarted) {
                authGeneration += 1
                fail("BLE auth read start failed")
                try { g.disconnect() } catch (_: Exception) {}
                return
            }
            main.postDelayed({
                if (fallbackEnabled && gatt === g && !ready && authGeneration == challengeGeneration) {
                    fail("BLE auth challenge timeout")
                    try { g.disconnect() } catch (_: Exception) {}
                }
            }, 6500)
        }

        // Older Android versions deliver read values through the characteristic object; both
        // overloads feed the bytes into handleRead.
        @Deprecated("legacy callback")
        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) { handleRead(g, characteristic, characteristic.value ?: byteArrayOf(), status) }

        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            handleRead(g, characteristic, value, status)
        }

        // Notifications are split the same way, and both overloads pass the bytes to
        // handleChanged.
        @Deprecated("legacy callback")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) { handleChanged(characteristic, characteristic.value ?: byteArrayOf()) }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handleChanged(characteristic, value)
        }

        // Only a successful write of the proof matters here. 120 ms later the auth characteristic
        // is read again to fetch the controller's verdict, which handleRead then checks.
        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid != BleFallbackSpec.authUuid || !awaitingAuthResult) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                awaitingAuthResult = false
                authGeneration += 1
                fail("BLE auth write failed: $status")
                try { g.disconnect() } catch (_: Exception) {}
                return
            }
            main.postDelayed({
                if (fallbackEnabled && gatt === g && awaitingAuthResult && !ready) {
                    try { g.readCharacteristic(authChar) } catch (_: Exception) {}
                }
            }, 120)
        }
    }

    /**
     * Starts service discovery once per link. If authChar is still unset after 4.5 s, the link is
     * dropped, which leads to a rescan through the disconnect callback.
     */
    private fun startDiscovery(g: BluetoothGatt) {
        if (discoveryStarted || gatt !== g || !fallbackEnabled) return
        discoveryStarted = true
        val started = try { g.discoverServices() } catch (_: Exception) { false }
        if (!started) {
            discoveryStarted = false
            fail("BLE service discovery start failed")
            try { g.disconnect() } catch (_: Exception) {}
            return
        }
        main.postDelayed({
            if (fallbackEnabled && gatt === g && !ready && authChar == null) {
                fail("BLE service discovery timeout")
                try { g.disconnect() } catch (_: Exception) {}
            }
        }, 4500)
    }

    /**
     * Handles auth reads as a small state machine. With awaitingAuthResult set, "OK" makes the
     * session ready and any other value fails it. Without it, a value of 32 hex characters is a
     * challenge and anything else is retried. Values are decoded as UTF-8, stripped of NUL
     * characters and trimmed before comparison.
     */
    private fun handleRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) return
        val raw = String(value, StandardCharsets.UTF_8).replace("\u0000", "").trim()
        if (ch.uuid == BleFallbackSpec.authUuid) {
            if (raw == "OK" && awaitingAuthResult) {
                awaitingAuthResult = false
                authGeneration += 1
                authChallengeReadAttempt = 0
                ready = true
                onReady(true)
                enableState(g)
                return
            }
            if (awaitingAuthResult) {
                awaitingAuthResult = false
                authGeneration += 1
                val denied = raw.equals("DENIED", ignoreCase = true)
                fail(if (denied) "BLE: ключ телефона не совпадает с контроллером" else "BLE auth result invalid")
                try { g.disconnect() } catch (_: Exception) {}
                return
            }
            // A 32-hex-char challenge is answered with its HMAC-SHA256 keyed by the shared secret.
            if (raw.length == 32 && raw.all { it in "0123456789abcdefABCDEF" }) {
                authChallengeReadAttempt = 0
                onError("BLE: challenge получен, HMAC")
                // The 16 challenge bytes are signed with the 32-byte key, and the 32-byte MAC
                // becomes 64 lowercase hex characters that are written as text.
                val proof = toHex(hmac(hexBytes(secretHex), hexBytes(raw.lowercase(Locale.ROOT))))
                val proofChar = authChar ?: return
                proofChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                proofChar.value = proof.toByteArray(StandardCharsets.UTF_8)
                // Set before the write so that onCharacteristicWrite and the following read treat
                // the next auth value as the verdict.
                awaitingAuthResult = true
                authGeneration += 1
                val resultGeneration = authGeneration
                if (!g.writeCharacteristic(proofChar)) {
                    awaitingAuthResult = false
                    authGeneration += 1
                    fail("BLE auth write failed")
                    try { g.disconnect() } catch (_: Exception) {}
                    return
                }
                // If no verdict arrives within 4 s of the write, the link is dropped.
                main.postDelayed({
                    if (fallbackEnabled && gatt === g && !ready && awaitingAuthResult && authGeneration == resultGeneration) {
                        awaitingAuthResult = false
                        authGeneration += 1
                        fail("BLE auth result timeout")
                        try { g.disconnect() } catch (_: Exception) {}
                    }
                }, 4000)
            } else {
                // Example: after the first bad read it waits 250 ms before rereading, and after
                // the eighth 740 ms; a ninth non-challenge value fails the session.
                authChallengeReadAttempt += 1
                val attempt = authChallengeReadAttempt
                if (attempt <= 8 && fallbackEnabled && gatt === g) {
                    onError("BLE: жду challenge ($attempt/8)")
                    main.postDelayed({
                        if (fallbackEnabled && gatt === g && !ready && !awaitingAuthResult) {
                            try { authChar?.let { g.readCharacteristic(it) } } catch (_: Exception) {}
                        }
                    }, 180L + attempt * 70L)
                    return
                }
                authGeneration += 1
                fail("BLE auth challenge invalid len=${value.size}")
                try { g.disconnect() } catch (_: Exception) {}
            }
        } else if (ch.uuid == BleFallbackSpec.stateUuid && ready) {
            onState(raw)
        }
    }

    /**
     * Turns on notifications for the state characteristic locally and by writing the enable value
     * to its descriptor. It then reads the current state 120 ms later, so onState gets a first
     * value without waiting for a change.
     */
    private fun enableState(g: BluetoothGatt) {
        val ch = stateChar ?: return
        g.setCharacteristicNotification(ch, true)
        val cccd = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        if (cccd != null) {
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            try { g.writeDescriptor(cccd) } catch (_: Exception) {}
        }
        main.postDelayed({ try { g.readCharacteristic(ch) } catch (_: Exception) {} }, 120)
    }

    private fun handleChanged(ch: BluetoothGattCharacteristic, value: ByteArray) {
        // Notifications pass the UTF-8 text as received, without the NUL stripping and trimming
        // that reads get.
        if (ch.uuid == BleFallbackSpec.stateUuid && ready) onState(String(value, StandardCharsets.UTF_8))
    }

    /**
     * Only reports the failure; callers disconnect afterwards, and the disconnect callback does
     * the cleanup and rescan.
     */
    private fun fail(message: String) { ready = false; onReady(false); onError(message) }
    private fun hmac(key: ByteArray, data: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
    /**
     * Turns each pair of hex digits into one byte, e.g. "0aff" becomes 0x0a, 0xff.
     */
    private fun hexBytes(value: String): ByteArray = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Masks with 0xff so that negative bytes print as two digits, e.g. -1 becomes "ff".
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
