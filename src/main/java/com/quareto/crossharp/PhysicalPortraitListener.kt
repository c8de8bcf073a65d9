package com.quareto.crossharp

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableState
import kotlin.math.abs

internal class PhysicalPortraitListener(
    private val portrait: MutableState<Boolean>
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0]
        val y = event.values[1]
        // Only update when enough gravity lies in the screen plane to tell the orientation
        if (x * x + y * y > 3f * 3f) {
            // Portrait when |y| ≥ |x|, and a tie counts as portrait. Below the threshold the
            // previous value is kept.
            portrait.value = abs(y) >= abs(x)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
