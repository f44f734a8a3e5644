package com.pelverex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Court green for the main buttons; ink is the dark text that stays readable on it.
val padelGreen = Color(0xFFB5E655)
val padelInk = Color(0xFF13261B)
