/*
 * Removes an owned harp when invoked. An entry with no custom config is removed from state
 * directly. For a custom harp, the stored config is deleted first inside runCatching. If that
 * succeeds, the entry is removed; if it fails, the entry stays in place and a long toast reports
 * the problem.
 */
package com.quareto.crossharp

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope

internal class RemoveHarpAction(
    private val custom: SeydelConfig?,
    private val state: CrossHarpState,
    private val harp: OwnedHarpEntry,
    private val scope: RowScope,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
                                                                            // Custom harps are deleted from the store first; the entry is only removed if that succeeds
                                                                            custom?.let { config ->
                                                                                val result = runCatching {
                                                                                    SeydelConfigStore.delete(context, config.id)
                                                                                }
                                                                                // Exactly one of the two branches below runs,
                                                                                // because a result is either a success or a failure.
                                                                                if (result.isSuccess) {
                                                                                    state.removeOwnedHarp(harp)
                                                                                }
                                                                                if (result.isFailure) {
                                                                                    Toast.makeText(
                                                                                        context,
                                                                                        "There was a problem removing this harmonica",
                                                                                        Toast.LENGTH_LONG,
                                                                                    ).show()
                                                                                }
                                                                            } ?: state.removeOwnedHarp(harp)
    }
}
