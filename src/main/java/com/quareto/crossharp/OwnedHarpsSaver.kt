/*
 * Flow collector that saves each emitted owned-harp list through the owned harp store, using the
 * held context.
 */
package com.quareto.crossharp

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

internal class OwnedHarpsSaver(
    private val context: Context,
) : FlowCollector<List<OwnedHarpEntry>> {
    override suspend fun emit(value: List<OwnedHarpEntry>) {
            OwnedHarpStore.save(context, value)
        }
}
