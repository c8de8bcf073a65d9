/*
 * Adds a JSON helper that reads a string field, giving null when the field is absent or JSON null.
 */
package com.quareto.crossharp

import org.json.JSONObject

internal fun JSONObject.nullableString(name: String): String? =
    takeIf { has(name) && !isNull(name) }?.getString(name)
