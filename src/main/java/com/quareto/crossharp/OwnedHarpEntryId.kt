package com.quareto.crossharp

internal object OwnedHarpEntryId : (OwnedHarpEntry) -> Any {
    /**
     * Keys owned-harp rows by entry id, so ids must be unique in the list.
     */
    override fun invoke(p1: OwnedHarpEntry): Any = p1.id
}
