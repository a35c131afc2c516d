/*
 * Drives the whole app against a local cloud service and a simulated gate, using inherited helpers
 * that launch the activity with given settings, type, click and wait for on-screen text. Each test
 * follows one path: connecting with an owner key or an invite, a revoked token, a stored token on
 * restart, commands and their refusals, an error reset, the owner link and watch code, and scene
 * photos. Assertions read back both the stored settings and what the cloud and the gate recorded.
 */
package com.elvoria.gate

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudJobsTest : StandInTest() {
    @Test
    fun ownerKeyConnectsAfterAWrongKeyIsRefused() {
        launch()
        waitFor("Первый телефон — владелец")
        type("Ключ первого телефона владельца", "wrong-key")
        click("Подключить")
        // The wrong key must be refused before the right one is tried in the same field.
        waitFor("Неверный ID, ключ или код подключения")
        type("Ключ первого телефона владельца", OWNER_KEY)
        click("Подключить")
        waitFor("Состояние: CLOSED")
        val stored = SettingsStore(context).load()
        // After connecting, the key is blank in storage while the gate ID and the OWNER role are
        // kept.
        assertEquals(listOf(GATE, "OWNER", ""), listOf(stored.deviceId, stored.accessRole, stored.deviceKey))
        // While the controller is online, the phone's new BLE key goes to the service.
        until("the BLE key sent") { SettingsStore(context).load().bleSecret.let { it.length == 64 && cloud.bleKeys[GATE] == it } }
    }

    @Test
    fun aRevokedTokenClearsTheBleKey() {
        // A 64-character key is stored up front so its removal can be observed.
        launch(GateSettings(apiBaseUrl = cloud.baseUrl, deviceId = GATE, appToken = "revoked", accessRole = "OWNER", bleSecret = "ab".repeat(32)))
        waitFor("Доступ этого телефона отключён")
        until("the BLE key cleared") { SettingsStore(context).load().bleSecret.isEmpty() }
    }

    @Test
    fun storedKeyClaimsTheGateAndTheTokenReconnectsOnTheNextStart() {
        // A key saved with a blank gate ID: the start claims the gate, then provisions.
        launch(GateSettings(apiBaseUrl = cloud.baseUrl, deviceId = "", deviceKey = OWNER_KEY)).close()
        // launch(null) starts from whatever the previous run stored.
        launch(null).also { waitFor("Состояние: CLOSED") }.close()
        assertEquals(GATE, SettingsStore(context).load().deviceId)
        // The stored token alone reconnects, and the role comes back from the service.
        SettingsStore(context).save(SettingsStore(context).load().copy(accessRole = "USER", host = "mqtt.lan"))
        launch(null)
        waitFor("Состояние: CLOSED")
        click("Настройки")
        waitFor("Роль: OWNER")
        assertTrue(shows("mqtt.lan"))
    }

    @Test
    fun inviteConnectsAsAUserWhoseOwnerActionsAreRefused() {
        launch()
        type("Код приглашения", INVITE)
        click("Подключить")
        waitFor("Состояние: CLOSED")
        click("Настройки")
        waitFor("Роль: USER")
        click("Код для часов")
        waitFor("Добавлять часы может только владелец ворот")
        // Tapping a preset as a user must be refused, with no photo stored.
        compose.onNodeWithContentDescriptionScrolled("Вариант 1")
        waitFor("Менять фото может только владелец ворот")
        assertNull(cloud.photo(GATE))
    }

    @Test
    fun commandsGoThroughTheCloudWithTheirGuards() {
        launch(GateSettings(apiBaseUrl = cloud.baseUrl, deviceId = GATE, appToken = ownerToken(), accessRole = "OWNER"))
        waitFor("Состояние: CLOSED")
        // Slow state answers keep each message on screen until the next poll.
        cloud.stateDelayMs = 1200
        click("Стоп")
        waitFor("СТОП доступен только во время движения")
        cloud.commandDelayMs = 2500
        click("Открыть")
        waitFor("Состояние: OPENING")
        // A second Открыть while OPEN is still pending is ignored rather than sent.
        click("Открыть")
        waitFor("Повторное нажатие проигнорировано")
        // STOP while the controller has not taken OPEN yet: the service answers 409.
        click("Стоп")
        waitFor("Предыдущая команда ещё не принята контроллером")
        until("the gate opening") { gate.state == "OPENING" }
        cloud.stateDelayMs = 0
        cloud.commandDelayMs = 0
        click("Стоп")
        until("the gate stopped") { gate.state == "STOPPED" }
        waitFor("Состояние: STOPPED")
        click("Свет")
        waitFor("Свет: ON")
        until("the light on") { gate.light }
        // Three Стоп presses leave two STOP entries and two Открыть presses leave one OPEN, so not
        // every press reaches the service; BLE_SETUP entries are filtered out.
        assertEquals(listOf("OPEN", "STOP", "STOP", "LIGHT"), cloud.commands.filter { it != "BLE_SETUP" })
    }

    @Test
    fun aGateErrorIsResetThroughTheCloud() {
        launch(GateSettings(apiBaseUrl = cloud.baseUrl, deviceId = GATE, appToken = ownerToken(), accessRole = "OWNER"))
        waitFor("Состояние: CLOSED")
        gate.raiseError("OBSTACLE")
        waitFor("Сбросить ошибку")
        click("Сбросить ошибку")
        until("the error reset") { gate.error.isEmpty() }
        // Once the error clears, the emergency ends and the reset button leaves the screen.
        until("the reset button gone") { !shows("Сбросить ошибку") }
    }

    @Test
    fun ownerGetsTheAccessLinkAndTheWatchCode() {
        launch(GateSettings(apiBaseUrl = cloud.baseUrl, deviceId = GATE, appToken = ownerToken(), accessRole = "OWNER"))
        waitFor("Состояние: CLOSED")
        click("Настройки")
        click("Управление доступом")
        val app = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
        until("the access link opened") { app.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The opened link must point at this gate's owner page on the test service's port.
        assertTrue(app.nextStartedActivity.dataString!!.startsWith("https://127.0.0.1:${cloud.port}/owner/$GATE"))
        click("Код для часов")
        until("a six-digit code") { shows("Код для часов: ") }
        // Exactly six digits, checked against every text on screen.
        assertTrue(compose.onAllNodesWithTextList().any { it.matches(Regex("Код для часов: [0-9]{6}")) })
    }

    @Test
    fun scenePhotoIsSetFromAPresetResetAndSyncedOnHome() {
        val token = ownerToken()
        val scenario = launch(GateSettings(apiBaseUrl = cloud.baseUrl, deviceId = GATE, appToken = token, accessRole = "OWNER"))
        waitFor("Состояние: CLOSED")
        click("Настройки")
        compose.onNodeWithContentDescriptionScrolled("Вариант 2")
        waitFor("Фото ворот сохранено")
        assertNotNull(cloud.photo(GATE))
        click("Стандартное фото")
        waitFor("Стандартная картинка восстановлена")
        assertNull(cloud.photo(GATE))
        // A picked image is prepared as a JPEG and uploaded.
        val picked = java.io.File(context.cacheDir, "picked.jpg").apply { writeBytes(GatePhotoStore.loadBuiltInPresetJpeg(context, "preset4")) }
        click("Выбрать фото ворот")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picked)))
        }
        waitFor("Фото ворот сохранено")
        // The stored upload must begin with 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), cloud.photo(GATE)!!.take(2))
        click("Стандартное фото")
        waitFor("Стандартная картинка восстановлена")
        // Another phone of the owner sets a photo: HOME takes it.
        val jpeg = GatePhotoStore.loadBuiltInPresetJpeg(context, "preset3")
        // Uploads straight to the service with the same owner token, outside the app, as another
        // phone would.
        val c = java.net.URL(cloud.baseUrl + "/api/app/photo").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write(jpeg) }; assertEquals(200, c.responseCode)
        // Returning to HOME composes ControlScreen, whose observer gets ON_RESUME at once on the
        // resumed lifecycle and syncs the photo.
        click("Ворота")
        until("the photo synced") { GatePhotoStore.hasCustom(context, GATE) }
    }
}
