/*
 * Binds a scale so any base float converts to Dp through controlScreenDp.
 */
package com.elvoria.gate

import androidx.compose.ui.unit.Dp

internal class ControlScreenDp1531(
    private val scale: Float,
) : (Float) -> Dp {
    override fun invoke(base: Float): Dp {
        return controlScreenDp(scale = scale, v = base)
    }
}
