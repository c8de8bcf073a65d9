package com.quareto.crossharp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class SongLibraryBulkDeleteLabel(
    private val pendingDeleteIds: MutableState<Set<String>>,
) {
    // Label of the confirm button, singular or plural by the number of songs to delete.
    @Composable
    fun RowScope.Content() {
        // A single pending id shows "Delete Song". Zero or several show "Delete Songs". The
        // pending set is read on each composition.
        Text(
            if (pendingDeleteIds.value.size == 1) "Delete Song" else "Delete Songs",
            color = Color(0xFFE23838)
        )
    }
}
