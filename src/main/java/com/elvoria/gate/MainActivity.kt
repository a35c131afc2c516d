package com.elvoria.gate

import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color

val WhiteP = Color(0xFFFFFFFF)
val MutedP = Color(0xFF9AA4B2)

class MainActivity : ComponentActivity()
