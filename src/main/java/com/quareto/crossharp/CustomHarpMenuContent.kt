/*
 * Composable body of a dropdown menu with five items for one harmonica config. Every click handler
 * first sets the shared menuOpen flag to false and then does its own work: it opens the rename or
 * remove prompt, or it calls copy, browser or share helpers with the context and config.
 */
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
    // Remembered with the two state objects as keys, so recompositions reuse the same handler, and
    // passing different state objects gives a new one.
    val renameAction = remember(menuOpen, renameOpen) {
        CloseMenuAndOpenRenameAction(menuOpen, renameOpen)
    }
    DropdownMenuItem(
        text = { Text("Rename") },
        onClick = renameAction,
    )
    // Built again on every recomposition, because it also captures context and config, which are
    // not remember keys.
    DropdownMenuItem(
        text = { Text("Copy ID") },
        onClick = CopyIdAction(menuOpen, context, config),
    )
    DropdownMenuItem(
        text = { Text("Open in browser") },
        onClick = OpenInBrowserAction(menuOpen, context, config),
    )
    DropdownMenuItem(
        text = { Text("Share") },
        onClick = ShareAction(menuOpen, config, context),
    )
    // Keyed and remembered the same way as the rename handler.
    val removeAction = remember(menuOpen, removeOpen) {
        CloseMenuAndOpenRemoveAction(menuOpen, removeOpen)
    }
    DropdownMenuItem(
        text = { Text("Remove") },
        onClick = removeAction,
    )
}
