/*
 * A function object that passes its fixed scale and each argument to scaleDp.
 */
package com.elvoria.gate

import androidx.compose.ui.unit.Dp

class SettingsScreenDpFunction4(
    private val scale: Float
) : (Float) -> Dp {
    override fun invoke(p1: Float): Dp = scaleDp(scale, p1)
}
