/*
 * Uses each finder match's entry id as its list key.
 */
package com.quareto.crossharp

internal object HarpFinderMatchKey : (HarpFinderMatch) -> Any {
    override fun invoke(item: HarpFinderMatch): Any = item.entry.id
}
