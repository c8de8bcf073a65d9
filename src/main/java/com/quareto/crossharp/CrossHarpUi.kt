package com.quareto.crossharp

import androidx.compose.ui.graphics.Color

/** Accent colour of selections, the tuner button and the tuning fork. */
val accent = Color(0xFF1E6FD9)

/** Accent colour of the score screens and the shruti box. */
val scoreAccent = Color(0xFF2E7D5B)

/** Thin divider lines in cards. */
val lineGray = Color(0xFFD0D0D5)

private val flatAfterNote = Regex("(?<=[A-G])b(?![a-z])")

/** Writes note names with the musical sharp and flat signs ("Bb4" as "B♭4", "F#" as "F♯"). */
fun musicText(text: String): String = flatAfterNote.replace(text.replace('#', '♯'), "♭")
