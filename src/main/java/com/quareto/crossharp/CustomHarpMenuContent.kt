package com.quareto.crossharp

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.CustomHarpMenuContent(
    menuOpen: MutableState<Boolean>,
    renameOpen: MutableState<Boolean>,
    removeOpen: MutableState<Boolean>,
    context: Context,
    config: SeydelConfig,
) {
    val lambda: @Composable () -> Unit = { Text("Rename") }
    // Remember keys on both states, so onClick keeps the same instance across recompositions until
    // either state object changes.
    val rememberedValue = remember(menuOpen, renameOpen) {
        CloseMenuAndOpenRenameAction(menuOpen, renameOpen)
    }
    DropdownMenuItem(
        text = lambda,
        onClick = rememberedValue,
    )
    val lambda2: @Composable () -> Unit = { Text("Copy ID") }
    // These actions are built anew each composition, unlike the remembered rename and remove
    // actions.
    DropdownMenuItem(
        text = lambda2,
        onClick = CopyIdAction(menuOpen, context, config),
    )
    val lambda3: @Composable () -> Unit = { Text("Open in browser") }
    DropdownMenuItem(
        text = lambda3,
        onClick = OpenInBrowserAction(menuOpen, context, config),
    )
    val lambda4: @Composable () -> Unit = { Text("Share") }
    DropdownMenuItem(
        text = lambda4,
        onClick = ShareAction(menuOpen, config, context),
    )
    val lambda5: @Composable () -> Unit = { Text("Remove") }
    // Keyed like the rename action, so it is rebuilt only when menuOpen or removeOpen change.
    val rememberedValue2 = remember(menuOpen, removeOpen) {
        CloseMenuAndOpenRemoveAction(menuOpen, removeOpen)
    }
    DropdownMenuItem(
        text = lambda5,
        onClick = rememberedValue2,
    )
}
