/*
 * Flow collector that saves each emitted song list through the song library store, using the held
 * context.
 */
package com.quareto.crossharp

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector

internal class SongLibrarySaver(
    private val context: Context,
) : FlowCollector<List<SongSummary>> {
    override suspend fun emit(value: List<SongSummary>) {
            SongLibraryStore.save(context, value)
        }
}
