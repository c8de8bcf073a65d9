/*
 * Stores the owned-harp list as a JSON array string in private shared preferences and loads it
 * back into CrossHarpState. save writes key, tuning and customId for each entry, with an empty
 * string when there is no custom id. restore parses that string and turns blank ids back into
 * null.
 */
package com.quareto.crossharp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object OwnedHarpStore {
    private const val fileName = "cross_harp_preferences"
    private const val inventoryKey = "owned_harps_v1"

    fun restore(context: Context, state: CrossHarpState) {
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val saved = preferences.getString(inventoryKey, null)
        // When nothing has been saved, each existing custom harp is passed to addOrReplaceCustom
        // and the owned list is not replaced.
        if (saved == null) {
            // toList copies customHarps first, so the loop does not walk the live list while
            // addOrReplaceCustom runs.
            state.customHarps.toList().forEach(state::addOrReplaceCustom)
            return
        }
        // Any parse failure, such as malformed JSON or a missing "key" field, yields null and
        // leaves the state unchanged.
        runCatching {
            val array = JSONArray(saved)
            // After parsing, entries whose custom id no longer matches any harp in customHarps are
            // dropped.
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(OwnedHarpEntry(item.getString("key"), item.getString("tuning"), item.optString("customId").ifBlank { null }))
                }
            }.filter { entry ->
                entry.customConfigurationId == null || state.customHarps.any { it.id == entry.customConfigurationId }
            }
        }.getOrNull()?.let(state::replaceOwnedHarps)
    }

    fun save(context: Context, entries: List<OwnedHarpEntry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(JSONObject().apply {
                put("key", entry.key)
                put("tuning", entry.tuning)
                put("customId", entry.customConfigurationId ?: "")
            })
        }
        // Each save replaces the whole previously stored list under the same key, and apply writes
        // it asynchronously.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            .edit()
            .putString(inventoryKey, array.toString())
            .apply()
    }
}
