/*
 * Saves and loads the harp settings and page size as separate SharedPreferences keys. snapshot
 * reads them from state, save writes every key in one edit, load rebuilds a snapshot with
 * defaults, and restore applies it to state.
 */
package com.quareto.crossharp

import android.content.Context

/**
 * What the app remembers between starts: the harp settings and the sheet-music page size.
 */
data class CrossHarpPreferenceSnapshot(
    val harpSettings: HarpSettingsSnapshot,
    val sheetMusicPageSize: SheetMusicPageSize,
)

/**
 * Keeps [CrossHarpPreferenceSnapshot] in the SharedPreferences file OwnedHarpStore also uses.
 */
object CrossHarpPreferences {
    private const val fileName = "cross_harp_preferences"

    fun snapshot(state: CrossHarpState) = CrossHarpPreferenceSnapshot(state.harpSettings, state.sheetMusicPageSize)

    fun save(context: Context, snapshot: CrossHarpPreferenceSnapshot) {
        val settings = snapshot.harpSettings
        // apply() commits to memory at once and writes to disk in the background. Putting a null
        // custom id removes that key, so load reads it back as null.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
            .putString("harp_key", settings.harpKey)
            .putString("tuning", settings.tuning)
            .putInt("position", settings.position)
            .putString("scale", settings.scaleName)
            .putBoolean("include_bends", settings.includeBends)
            .putInt("a4_frequency", settings.a4Frequency)
            .putString("custom_id", settings.customConfigurationId)
            .putString("page_size", snapshot.sheetMusicPageSize.name)
            .apply()
    }

    /** The saved snapshot, or null before the first save. */
    fun load(context: Context): CrossHarpPreferenceSnapshot? {
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // A missing key or tuning makes the whole load null, treated as never saved. The other
        // keys fall back to position 1, an empty scale name, no bends and A4 = 442.
        val harpKey = preferences.getString("harp_key", null) ?: return null
        val settings = HarpSettingsSnapshot(
            harpKey,
            preferences.getString("tuning", null) ?: return null,
            preferences.getInt("position", 1),
            preferences.getString("scale", null).orEmpty(),
            preferences.getBoolean("include_bends", false),
            preferences.getInt("a4_frequency", 442),
            preferences.getString("custom_id", null),
        )
        // A missing or unknown page-size name falls back to USLetter.
        val pageSize = SheetMusicPageSize.entries.firstOrNull { it.name == preferences.getString("page_size", null) }
        return CrossHarpPreferenceSnapshot(settings, pageSize ?: SheetMusicPageSize.USLetter)
    }

    /** Applies the saved snapshot to [state]; custom harps must be restored first. */
    fun restore(context: Context, state: CrossHarpState) {
        val snapshot = load(context) ?: return
        state.applyHarpSettings(snapshot.harpSettings)
        state.sheetMusicPageSize = snapshot.sheetMusicPageSize
    }
}
