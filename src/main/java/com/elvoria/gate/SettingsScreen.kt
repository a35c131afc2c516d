package com.elvoria.gate

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun scaleDp(scale: Float, p1: Float): Dp = (p1 * scale).dp

internal fun scaleSp(scale: Float, p1: Float): TextUnit = (p1 * scale).sp
