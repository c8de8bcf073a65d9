/*
 * Confirm handler that deletes a stored harmonica config by its id. If the delete succeeds, it
 * removes the config from app state and closes the prompt. If it fails, it shows an error toast.
 */
package com.quareto.crossharp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class RemoveCustomHarpAction(
    private val context: Context,
    private val config: SeydelConfig,
    private val state: CrossHarpState,
    private val removeOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        run {
            // runCatching turns any exception thrown by the store delete into a failed result, so
            // the click does not crash.
            val result = runCatching { SeydelConfigStore.delete(context, config.id) }
            if (result.isSuccess) {
                // App state changes only after the delete succeeds, so the list never drops an
                // entry that is still stored.
                state.removeCustom(config)
                removeOpen.value = false
            }
            // On failure removeOpen is not changed, so the prompt stays open while the long toast
            // shows.
            if (result.isFailure) {
                Toast.makeText(
                    context,
                    "There was a problem removing this harmonica",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
