/*
 * Key function that maps an owned harp entry to its id.
 */
package com.quareto.crossharp

internal object OwnedHarpEntryId : (OwnedHarpEntry) -> Any {
    override fun invoke(entry: OwnedHarpEntry): Any = entry.id
}
