/*
 * Ends a Compose disposable effect by unregistering the portrait listener from the sensor manager,
 * which stops its orientation updates.
 */
package com.quareto.crossharp

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class RememberPhysicalPortraitDisposable(
    private val sensorManager: SensorManager,
    private val listener: PhysicalPortraitListener
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
