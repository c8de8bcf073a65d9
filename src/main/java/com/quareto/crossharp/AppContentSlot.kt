/*
 * Adapts the app's content composable to a slot that takes scaffold padding and applies it as a
 * modifier, along with the shared state and microphone toggle.
 */
package com.quareto.crossharp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier

internal class AppContentSlot(
    private val state: CrossHarpState,
    private val toggleMicrophone: () -> Unit,
    private val importUi: SeydelImportUiState,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        AppContent(
            state,
            toggleMicrophone,
            remember(importUi) { ShowIdEntryAction(importUi) },
            Modifier.padding(padding),
        )
    }
}
