/*
 * Keys selector entries by their id, so list identity follows the entry.
 */
package com.quareto.crossharp

internal val HarpSelectorKey = { entry: OwnedHarpEntry -> entry.id }
