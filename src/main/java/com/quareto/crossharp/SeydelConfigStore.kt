/*
 * Stores the imported custom harp configurations in the app's private shared preferences as one
 * JSON array string, and converts each configuration to and from the JSON object form that the
 * configurator's fetch also parses. Saving serializes the whole list and replaces the stored
 * string. Deleting loads, filters and saves again, so every change rewrites every configuration.
 * The reader and writer at the end use the same keys, so what save writes, load reads back.
 */
package com.quareto.crossharp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the imported custom configurations on the device, as one JSON array in private preferences. */
object SeydelConfigStore {
    private const val fileName = "seydel_configurations"
    /**
     * Changing either constant leaves earlier saved configurations unread: load then finds no
     * string and returns an empty list.
     */
    private const val configsKey = "configurations_v1"

    fun save(context: Context, configs: List<SeydelConfig>) {
        write(context, JSONArray().apply { configs.forEach { put(it.toJson()) } })
    }

    fun load(context: Context): List<SeydelConfig> {
        // A missing entry gives an empty list. Stored text that isn't a JSON array, or an element
        // lacking a required field, throws JSONException from here.
        val array = JSONArray(preferences(context).getString(configsKey, null) ?: return emptyList())
        return List(array.length()) { index -> seydelConfigFromJson(array.getJSONObject(index)) }
    }

    fun delete(context: Context, id: String) {
        // Rewrites the list without every entry carrying this id; an id that isn't stored writes
        // the same list back.
        save(context, load(context).filterNot { it.id == id })
    }

    /** commit() so a failed write reaches the caller (removal shows a message then). */
    private fun write(context: Context, array: JSONArray) {
        check(preferences(context).edit().putString(configsKey, array.toString()).commit()) { "Could not write custom harps" }
    }

    private fun preferences(context: Context) = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
}

/** Reads a configuration in the configurator's JSON form. */
internal fun seydelConfigFromJson(json: JSONObject): SeydelConfig {
    // getJSONArray, getString and getBoolean throw JSONException when an array is missing or holds
    // the wrong type, so a malformed configuration fails as a whole instead of loading partly.
    fun strings(name: String) = json.getJSONArray(name).let { array -> List(array.length()) { array.getString(it) } }
    fun flags(name: String) = json.getJSONArray(name).let { array -> List(array.length()) { array.getBoolean(it) } }
    // Id, name and the four arrays are required. The three reference fields go through optString,
    // so an absent one reads as empty text rather than failing.
    return SeydelConfig(
        id = json.getString("id"),
        displayName = json.getString("name"),
        blowNotes = strings("blowNotes"),
        drawNotes = strings("drawNotes"),
        blowValves = flags("blowValves"),
        drawValves = flags("drawValves"),
        referenceDate = json.optString("referenceDate"),
        referenceInstrument = json.optString("referenceInstrument"),
        referenceTuning = json.optString("referenceTuning"),
    )
}

/** Writes the same form that [seydelConfigFromJson] reads. */
internal fun SeydelConfig.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", displayName)
    .put("blowNotes", JSONArray(blowNotes))
    .put("drawNotes", JSONArray(drawNotes))
    .put("blowValves", JSONArray(blowValves))
    .put("drawValves", JSONArray(drawValves))
    .put("referenceDate", referenceDate)
    .put("referenceInstrument", referenceInstrument)
    .put("referenceTuning", referenceTuning)
