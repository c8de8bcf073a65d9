/*
 * Returns a copied list of the state's owned harps on each call.
 */
package com.quareto.crossharp

internal class OwnedHarpsProvider(
    private val state: CrossHarpState,
) : () -> List<OwnedHarpEntry> {
    override fun invoke(): List<OwnedHarpEntry> = state.ownedHarps.toList()
}
