/*
 * Starts the app by choosing a screen orientation and then handing the whole screen to the
 * CrossHarpApp composable.
 */
package com.quareto.crossharp

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A smallest width of 600dp or more lets the user rotate freely; a 411dp-wide screen stays
        // locked to portrait.
        requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= 600) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContent {
            CrossHarpApp()
        }
    }
}
