/*
 * Creates a new mutable search-text state, starting empty, on each call.
 */
package com.quareto.crossharp

import androidx.compose.runtime.mutableStateOf

internal val HarpSearchTextInit = { mutableStateOf("") }
