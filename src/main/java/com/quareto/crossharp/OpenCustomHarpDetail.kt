/*
 * Opens the custom harp detail screen for the given config.
 */
package com.quareto.crossharp

internal class OpenCustomHarpDetail(
    private val state: CrossHarpState,
    private val custom: SeydelConfig?,
) : () -> Unit {
    override fun invoke() {
                                                            // A null config sets the selected id to null.
                                                            state.inventoryCustomId = custom?.id
                                                            state.detailScreen = DetailScreen.CustomHarpDetail
    }
}
