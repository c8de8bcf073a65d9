/*
 * Wraps one whole-song toggle row in a playback option section, passing the current flag and its
 * callback through unchanged.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WholeSongItem(
    wholeSong: Boolean,
    onWholeSong: (Boolean) -> Unit
) {
    PlaybackOptionSection {
        ToggleRow(
            "Whole song",
            wholeSong,
            onWholeSong
        )
    }
}
