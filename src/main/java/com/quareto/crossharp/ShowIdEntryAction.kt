/*
 * Action that sets the import UI state's showIdEntry flag to true.
 */
package com.quareto.crossharp

internal class ShowIdEntryAction(
    private val importUi: SeydelImportUiState,
) : () -> Unit {
    override fun invoke() {
        importUi.showIdEntry = true
    }
}
