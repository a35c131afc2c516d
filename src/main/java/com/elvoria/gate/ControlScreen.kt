package com.elvoria.gate

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun controlScreenDp(scale: Float, v: Float): Dp = (v * scale).dp

internal fun controlScreenTextUnit(scale: Float, baseSp: Float): TextUnit = (baseSp * scale).sp
