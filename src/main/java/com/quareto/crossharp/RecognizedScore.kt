package com.quareto.crossharp

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing or null array reads as empty.
 */
internal fun JSONObject.array(name: String): JSONArray = optJSONArray(name) ?: JSONArray()

/**
 * An absent or null value gives null rather than 0.
 */
internal fun JSONObject.nullableInt(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

/**
 * Throws if an element is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> getJSONObject(index) }

internal fun JSONArray.ints(): List<Int> = List(length()) { index -> optInt(index) }

internal fun JSONArray.strings(): List<String> = List(length()) { index -> optString(index) }
