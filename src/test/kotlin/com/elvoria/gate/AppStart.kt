/*
 * Runs MainActivity under Robolectric and prints what its screen shows, so the UI text can be read
 * from a console.
 */
package com.elvoria.gate

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: launches MainActivity and prints the texts of its screen. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        // Waits up to 5000 ms for the HOME tab title before reading anything.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Ворота").fetchSemanticsNodes().isNotEmpty() }
        // Every root is walked, so a dialog shown in its own window is included.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                // Editable contents are printed in brackets to tell them apart from labels; empty
                // fields are skipped.
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) println("[$it]") }
                node.children.forEach(::walk)
            }
            walk(root)
        }
    }
}
