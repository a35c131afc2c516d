/*
 * Drives MainActivity under Robolectric against the GateControllerStub and CloudStub set up by
 * StandInTest, covering the app's local paths: LAN over a faked Wi-Fi network, hall-sensor
 * recovery, the gate's web page, direct MQTT through a real mosquitto broker, and the Bluetooth
 * fallback. Each test first prepares its transport (giveWifi, a broker process or bleGate), then
 * saves settings and launches through launchOwner or launch, and drives the screen with click,
 * waitFor and until, which advance the main looper in step with real time. The @Config shadow
 * sends every Network.openConnection through LoopbackNetwork, so a connection through the faked
 * network can only reach loopback.
 */
package com.elvoria.gate

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackNetwork::class])
class LocalJobsTest : StandInTest() {
    /**
     * The application context is cast so Robolectric's shadowOf can grant permissions and inspect
     * started activities.
     */
    private val app = context as Application

    /** A Wi-Fi network on a documentation subnet: only loopback is ever reached (LoopbackNetwork). */
    private fun giveWifi() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // The network is registered as connected Wi-Fi both in the legacy NetworkInfo and in its
        // capabilities' transport, so code reading either one sees Wi-Fi.
        val network = ShadowNetwork.newInstance(7)
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("192.0.2.10"), 24)) })
    }

    /**
     * Only for the CloudStub's own URL is a token provisioned through ownerToken, which can only
     * ask that server; for any other URL the literal "token" is saved.
     */
    private fun launchOwner(apiBaseUrl: String = cloud.baseUrl, bleSecret: String = "") =
        launch(GateSettings(apiBaseUrl = apiBaseUrl, deviceId = GATE, appToken = if (apiBaseUrl == cloud.baseUrl) ownerToken() else "token", accessRole = "OWNER", bleSecret = bleSecret))

    @Test
    fun lanCarriesStatusAndCommandsAndARejectedCommandRollsBack() {
        giveWifi()
        launchOwner()
        waitFor("Канал: LAN")
        click("Открыть")
        waitFor("Состояние: OPENED")
        // Proves the open went over LAN: the gate recorded "LAN OPEN" and nothing starting with
        // "CLOUD", even though a valid cloud token is saved too.
        assertTrue(gate.received.contains("LAN OPEN") && gate.received.none { it.startsWith("CLOUD") })
        // The gate's error comes with the LAN status and lands in the events.
        gate.raiseError("OBSTACLE")
        click("События")
        waitFor("СИСТЕМА: Препятствие в проёме ворот")
        click("Ворота")
        waitFor("Состояние: ERROR")
        // With statusDelayMs at 500 on the gate, the Open below must end in the 409 refusal and
        // the screen must go back to ERROR, the state held before the command.
        gate.statusDelayMs = 500
        click("Открыть")
        waitFor("Команда отклонена: 409")
        // shows matches substrings, so any text containing "Состояние: ERROR" passes.
        assertTrue(shows("Состояние: ERROR"))
    }

    @Test
    fun hallRecoveryJogsWhileHeldAndSetsZeroOnTheLanOnly() {
        // A hall-profile gate whose position is not yet valid, so the app offers "Задать 0" (set
        // zero).
        gate.profile = "hall"
        gate.hallValid = false
        launchOwner()
        waitFor("Задать 0")
        click("Задать 0")
        // Without Wi-Fi the app refuses and asks to join the gate's home Wi-Fi, which shows
        // setting zero is LAN-only.
        waitFor("Для восстановления подключитесь к домашней Wi-Fi сети ворот")
        giveWifi()
        waitFor("Канал: LAN")
        // The button must be held down, not tapped: the jog lasts while the finger stays down.
        val hold = compose.onNodeWithText("Удерживать: открыть").performScrollTo()
        hold.performTouchInput { down(center) }
        // Two or more HALL JOG_OPEN messages prove the app repeats the command during one hold;
        // the wait is raised to 6 s for the second one.
        until("the jog's heartbeat", 6000) { gate.received.count { it.startsWith("HALL JOG_OPEN") } >= 2 }
        hold.performTouchInput { up() }
        // Every jog message ends with a token after its last space; the stop must carry the same
        // token, and so must every open sent during this hold.
        val token = gate.received.first { it.startsWith("HALL JOG_OPEN") }.substringAfterLast(' ')
        until("the jog stopped") { gate.received.contains("HALL JOG_STOP $token") }
        assertTrue(gate.received.filter { it.startsWith("HALL JOG_OPEN") }.all { it.endsWith(" $token") })
        // The gate's position moved away from 0 while the button was held.
        assertTrue(gate.position > 0)
        click("Задать 0")
        waitFor("Команда «Задать 0» передана")
        // The wait ends once the gate reports its hall position valid after the LAN command.
        until("the position valid") { gate.hallValid }
    }

    @Test
    fun localWebPageOpensTheGatesAddress() {
        giveWifi()
        launchOwner()
        waitFor("Канал: LAN")
        click("Настройки")
        click("Веб-страница ворот")
        // peek leaves the intent queued, so the next line can still take it with
        // nextStartedActivity.
        until("the page opened") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The URL must be built from the gate's localIp, plain http with a trailing slash.
        assertEquals("http://${gate.localIp}/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun directMqttShowsTheTopicsAndStopRepeatsTheMovement() {
        // Binding port 0 gets a free port from the OS; the socket is closed at once so mosquitto
        // can listen on it.
        val port = ServerSocket(0).use { it.localPort }
        // Needs a mosquitto binary at this path; its stderr is merged into stdout.
        val broker = ProcessBuilder("/usr/sbin/mosquitto", "-p", "$port").redirectErrorStream(true).start()
        try {
            // Polls until a TCP connect succeeds, that is, until the broker is listening.
            until("the broker") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            gate.connectMqtt("tcp://127.0.0.1:$port")
            // apiBaseUrl is empty and host, port and tls point at the plain broker on loopback.
            launch(GateSettings(apiBaseUrl = "", host = "127.0.0.1", port = port, tls = false, deviceId = GATE))
            click("Настройки")
            // Launching alone is not relied on: "Сохранить и подключить" (save and connect) is
            // pressed before waiting for the gate's state.
            click("Сохранить и подключить")
            click("Ворота")
            waitFor("Состояние: CLOSED")
            click("Открыть")
            waitFor("Состояние: OPENING")
            click("Стоп")
            until("the gate stopped") { gate.state == "STOPPED" }
            // Stop during OPENING sends OPEN a second time, so exactly two "MQTT open OPEN" lines
            // arrive; lines containing "request" are left out of the comparison.
            assertEquals(listOf("MQTT open OPEN", "MQTT open OPEN"), gate.received.filter { !it.contains("request") })
            gate.raiseError("OBSTACLE")
            click("События")
            waitFor("СИСТЕМА: Препятствие в проёме ворот")
        } finally {
            // destroy ends the broker process even when an assertion has failed.
            broker.destroy()
        }
    }

    /**
     * 64 hex characters, which hex() turns into 32 bytes.
     */
    private val bleKey = "0123456789abcdef".repeat(4)

    /**
     * Plays the BLE gate: found by its name during a scan, after whatever is [inRange] already,
     * it serves the service and sends [challenge].
     */
    private fun bleGate(challenge: String, key: String = bleKey, vararg inRange: ScanResult): Pair<android.bluetooth.BluetoothGatt, List<BluetoothGattCharacteristic>> {
        // Both permissions are granted before launch so the app can scan and connect without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The device's name is GATE, the same ID the owner settings hold.
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName(GATE)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        inRange.forEach(scanner::addScanResult)
        // A service that accepts connections and never answers: the cloud is unreachable.
        val hole = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        // Cloud calls go to the silent socket and hang there, and the BLE key is saved in the
        // settings.
        launchOwner(apiBaseUrl = "http://127.0.0.1:${hole.localPort}", bleSecret = key)
        // A scan callback registered within 12 s shows the app started its BLE fallback; with a
        // key that is not hex this never happens, as bluetoothStaysOffWithAKeyThatIsNotHex checks.
        until("the BLE scan", 12_000) { scanner.scanCallbacks.isNotEmpty() }
        // The gate is reported to every registered callback as a result with no scan record at
        // RSSI -50.
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0L)) }
        // The app answered that result by opening a GATT connection to this device.
        until("the BLE connection") { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(device).bluetoothGatts.first()
        // Auth is readable and writable, command is write-only, and state is readable with
        // notifications.
        val chars = listOf(
            BluetoothGattCharacteristic(BleFallbackSpec.authUuid, PROPERTY_READ or PROPERTY_WRITE, PERMISSION_READ or PERMISSION_WRITE),
            BluetoothGattCharacteristic(BleFallbackSpec.commandUuid, PROPERTY_WRITE, PERMISSION_WRITE),
            BluetoothGattCharacteristic(BleFallbackSpec.stateUuid, PROPERTY_READ or PROPERTY_NOTIFY, PERMISSION_READ).apply {
                // The standard client configuration descriptor, through which notifications are
                // switched on by writing to it.
                addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE))
            },
        )
        val service = BluetoothGattService(BleFallbackSpec.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        chars.forEach(service::addCharacteristic)
        shadowOf(gatt).addDiscoverableService(service)
        // Lets notifications of the state characteristic reach the app.
        shadowOf(gatt).allowCharacteristicNotification(chars[2])
        // The auth characteristic starts out holding the challenge as the bytes of its hex text,
        // for the app to read and answer.
        chars[0].value = challenge.toByteArray()
        // The connection is signalled last, once the service is ready to be discovered.
        shadowOf(gatt).notifyConnection(device.address)
        return gatt to chars
    }

    @Test
    fun bluetoothFallbackAuthenticatesShowsStateAndSendsCommands() {
        val challenge = "00112233445566778899aabbccddeeff"
        // Another gate of the same kind advertises the service first: the app keeps to its own.
        val uuid = BleFallbackSpec.serviceUuid.let { ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array().reversedArray() }
        val name = "GATE-OTHER".toByteArray()
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
        // Another device named GATE-OTHER advertises the same service at a stronger -40 and is
        // queued ahead of the gate; the name field's length is name.size + 1 to cover its type
        // byte.
        val (gatt, chars) = bleGate(challenge, bleKey, ScanResult(other, ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid + byteArrayOf((name.size + 1).toByte(), 9) + name), -40, 0L))
        // The app never opened a connection to the other device.
        assertTrue(shadowOf(other).bluetoothGatts.isEmpty())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(hex(bleKey), "HmacSHA256")) }
        // The app must have written the HMAC-SHA256 of the challenge's 16 bytes, keyed with the
        // 32-byte key, as lowercase hex text; hex() decodes both before hashing.
        assertEquals(mac.doFinal(hex(challenge)).joinToString("") { "%02x".format(it) }, String(shadowOf(gatt).latestWrittenBytes))
        // "OK" on the auth characteristic accepts the phone, and the state then arrives as JSON on
        // the state characteristic.
        chars[0].value = "OK".toByteArray()
        chars[2].value = """{"state":"CLOSED","light_on":true,"position_open_pct":0}""".toByteArray()
        waitFor("Канал: BLE")
        waitFor("Свет: ON")
        click("Открыть")
        until("the command written") { String(shadowOf(gatt).latestWrittenBytes) == "OPEN" }
        // STOP over BLE repeats the movement's own command.
        shadowOf(gatt).getLatestWrittenBytes().fill(0)
        click("Стоп")
        waitFor("Состояние: STOPPED")
        assertEquals("OPEN", String(shadowOf(gatt).latestWrittenBytes))
    }

    @Test
    fun bluetoothRefusesAWrongKey() {
        // The gate answers "DENIED" whatever the app writes, and the app must report that the
        // phone's key does not match the controller's.
        val (_, chars) = bleGate("ffeeddccbbaa99887766554433221100")
        chars[0].value = "DENIED".toByteArray()
        waitFor("BLE: ключ телефона не совпадает с контроллером")
    }

    @Test
    fun bluetoothStaysOffWithAKeyThatIsNotHex() {
        // Replacing the first character with x makes the key not hex; bleGate then fails in its 12
        // s wait because the app never starts a scan.
        val error = assertThrows(AssertionError::class.java) { bleGate("00112233445566778899aabbccddeeff", "x" + bleKey.drop(1)) }
        assertTrue(error.message!!.startsWith("timed out waiting for the BLE scan"))
    }

    /**
     * Two hex digits make one byte, and values above 7f wrap to negative bytes with the same bits;
     * an odd length leaves a single last digit as its own byte, and a character that is not hex
     * throws NumberFormatException.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
