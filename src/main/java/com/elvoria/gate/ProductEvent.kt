/*
 * Holds the small types the screens share: an event record with its source, the tab choices, and
 * helpers that add events and turn controller error codes into text.
 */
package com.elvoria.gate

import androidx.compose.runtime.snapshots.SnapshotStateList

data class ProductEvent(val source: String, val text: String)

/**
 * Order matters: MainActivity uses each ordinal as the tab index.
 */
enum class ProductTab { HOME, EVENTS, SETTINGS }

/**
 * The newest event comes first.
 */
fun addEvent(events: SnapshotStateList<ProductEvent>, source: String, text: String) {
    events.add(0, ProductEvent(source, text))
}

/**
 * Turns a controller error code such as "OBSTACLE" into readable text; unknown codes are shown as
 * they are.
 */
fun humanError(code: String): String = when (code.trim().uppercase()) {
    "OBSTACLE" -> "Препятствие в проёме ворот"
    "MOTOR_OVERCURRENT" -> "Перегрузка двигателя"
    "MOTION_TIMEOUT" -> "Ворота не дошли до конца хода"
    "HALL_SENSOR" -> "Ошибка датчика положения"
    else -> "Ошибка контроллера: $code"
}
