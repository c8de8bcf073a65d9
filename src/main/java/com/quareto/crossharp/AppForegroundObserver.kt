/*
 * Tracks whether the app is started by writing lifecycle start and stop events into a shared
 * Compose flag.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AppForegroundObserver(
    private val appInForeground: MutableState<Boolean>,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // Only ON_START and ON_STOP change the flag; every other event leaves it as it is.
            when (event) {
                Lifecycle.Event.ON_START -> appInForeground.value = true
                Lifecycle.Event.ON_STOP -> appInForeground.value = false
                else -> Unit
            }
        }
}
