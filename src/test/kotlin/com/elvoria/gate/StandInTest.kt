/*
 * Base class for the Robolectric UI tests: every test gets a new GateControllerStub, a CloudStub
 * wired to it with one owner key and one invite code, a Compose rule, and helpers to save
 * settings, launch MainActivity, wait on the screen and call the cloud over HTTP. Tests launch
 * through launch so every scenario is closed in stopStandIns before the servers stop. until is the
 * single waiting loop; waitFor and the subclasses' waits all run through it.
 */
package com.elvoria.gate

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.CloudStub
import stubs.GateControllerStub

/** Starts the gate controller and cloud stand-ins and MainActivity against them. */
abstract class StandInTest {
    /**
     * createEmptyComposeRule starts no activity of its own; it works on whatever launch opens.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    val gate = GateControllerStub(GATE, travelMs = 1500)
    val cloud = CloudStub(gate, mapOf(OWNER_KEY to GATE), mapOf(INVITE to GATE))
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Activities are closed before the cloud and gate they talk to are stopped.
     */
    @After fun stopStandIns() {
        scenarios.forEach { it.close() }
        cloud.stop()
        gate.stop()
    }

    fun launch(settings: GateSettings? = GateSettings(apiBaseUrl = cloud.baseUrl, deviceId = GATE)): ActivityScenario<MainActivity> {
        // A null settings launches with whatever the store already holds, as a test does after
        // saving its own settings.
        settings?.let { SettingsStore(context).save(it) }
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    /** Runs the main looper, its clock keeping pace with real time, until [check] holds. */
    fun until(what: String, timeoutMs: Long = 10_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (!check()) {
            // The message carries the whole semantics tree, so a timeout shows what was on screen.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; the screen:\n" + compose.onAllNodes(isRoot()).printToString())
            Thread.sleep(5)
            val now = System.currentTimeMillis()
            // The looper's clock moves by the real time that passed since the last round, so
            // delays the app posted run about when they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // Lets Compose settle before check runs again.
            compose.waitForIdle()
        }
    }

    /**
     * substring = true, so a fragment of a longer text counts.
     */
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, timeoutMs: Long = 10_000) = until("\"$text\"", timeoutMs) { shows(text) }

    fun click(text: String) {
        // Tabs stand outside the scrolling column.
        val node = compose.onNodeWithText(text)
        // Scrolling fails for nodes outside a scrollable container; that failure is swallowed so
        // the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun type(label: String, value: String) { compose.onNodeWithText(label).performScrollTo().performTextReplacement(value) }

    fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithContentDescriptionScrolled(description: String) {
        onNodeWithContentDescription(description).performScrollTo().performClick()
    }

    /**
     * Collects every Text value of every node that has text, so a node with several texts
     * contributes each one.
     */
    fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextList(): List<String> =
        onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { emptyList() }.orEmpty().map { t -> t.text } }

    /** An app token from the cloud stand-in, as another phone of the owner would get it. */
    fun ownerToken(): String = http("POST", "/api/app/provision", null, JSONObject().put("device_id", GATE).put("device_key", OWNER_KEY).toString())
        .let { JSONObject(it).getString("access_token") }

    /**
     * A status of 400 or above makes inputStream throw, so a refusal fails the calling test.
     */
    fun http(method: String, path: String, token: String?, body: String?): String {
        val c = URL(cloud.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Only a body switches the connection to output; a body-less request keeps its method and
        // sends nothing.
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    companion object {
        const val GATE = "GATE-TEST1"
        const val OWNER_KEY = "owner-key-1"
        const val INVITE = "invite-1"
    }
}
