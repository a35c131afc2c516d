/*
 * A function object that passes its fixed scale and each argument to scaleSp.
 */
package com.elvoria.gate

import androidx.compose.ui.unit.TextUnit

class SettingsScreenSpFunction3(
    private val scale: Float
) : (Float) -> TextUnit {
    override fun invoke(p1: Float): TextUnit = scaleSp(scale, p1)
}
