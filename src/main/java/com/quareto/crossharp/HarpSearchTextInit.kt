package com.quareto.crossharp

import androidx.compose.runtime.mutableStateOf

/**
 * Each call gives a new MutableState holding an empty query.
 */
private val HarpSearchTextInit = { mutableStateOf("") }
