/*
 * Binds a scale so any base sp value converts to TextUnit through controlScreenTextUnit.
 */
package com.elvoria.gate

import androidx.compose.ui.unit.TextUnit

internal class ControlScreenText1521(
    private val scale: Float,
) : (Float) -> TextUnit {
    override fun invoke(baseSp: Float): TextUnit {
        return controlScreenTextUnit(scale = scale, baseSp = baseSp)
    }
}
