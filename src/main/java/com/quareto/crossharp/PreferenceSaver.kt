/*
 * Flow collector that saves each emitted preference snapshot through the preferences object, using
 * the held context.
 */
package com.quareto.crossharp

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceSaver(
    private val context: Context,
) : FlowCollector<CrossHarpPreferenceSnapshot> {
    override suspend fun emit(value: CrossHarpPreferenceSnapshot) {
            CrossHarpPreferences.save(context, value)
        }
}
