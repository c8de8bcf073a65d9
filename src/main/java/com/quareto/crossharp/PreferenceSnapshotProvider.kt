/*
 * Builds a preference snapshot of the shared state each time it is called.
 */
package com.quareto.crossharp

internal class PreferenceSnapshotProvider(
    private val state: CrossHarpState,
) : () -> CrossHarpPreferenceSnapshot {
    override fun invoke(): CrossHarpPreferenceSnapshot = CrossHarpPreferences.snapshot(state)
}
