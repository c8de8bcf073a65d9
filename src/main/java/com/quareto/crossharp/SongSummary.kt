/*
 * Converts saved songs to and from org.json objects. A song holds its id, title and an array of
 * variations, and each variation nests its harp settings and, when present, drone settings with
 * their custom tones. Writers and readers come in pairs per type, so each key one writes is the
 * key the other reads. Required keys are read with get calls, which throw JSONException when the
 * key is absent. Optional ones are written with putOpt and read back with defaults or as null.
 */
package com.quareto.crossharp

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A saved song: its title and the variations (harp settings and score) the user keeps of it. */
data class SongSummary(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val variations: List<SongVariation>,
)

/** Writes the song with every variation field, for [SongLibraryStore]. */
fun SongSummary.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("title", title)
    /**
     * Variations are written in list order, and toSong reads them back in that same order.
     */
    put("variations", JSONArray().apply { variations.forEach { put(it.toJson()) } })
}

/** Reads a song written by [toJson]. */
fun JSONObject.toSong(): SongSummary = SongSummary(
    id = getString("id"),
    title = getString("title"),
    variations = array("variations").objects().map { it.toVariation() },
)

private fun SongVariation.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("name", name)
    put("modifiedAt", modifiedAt)
    put("settings", settings.toJson())
    put("usesGlobalSettings", usesGlobalSettings)
    put("sourceImageFilename", sourceImageFilename)
    // putOpt skips a null value, so an absent optional field leaves no key behind rather than a
    // JSON null.
    putOpt("recognitionJson", recognitionJson)
    putOpt("targetKey", targetKey)
    putOpt("tempoBpm", tempoBpm)
    putOpt("attribution", attribution)
    putOpt("sourceUrl", sourceUrl)
    putOpt("tuneKey", tuneKey)
    putOpt("tuneMode", tuneMode)
    putOpt("harpOctaveShift", harpOctaveShift)
    putOpt("melodyPlaybackEnabled", melodyPlaybackEnabled)
    putOpt("droneSettings", droneSettings?.toJson())
    put("preferFirstPosition", preferFirstPosition)
    put("harpRecommendationInitialized", harpRecommendationInitialized)
}

/**
 * Records missing these keys take the defaults given here: usesGlobalSettings and
 * preferFirstPosition become true, and harpRecommendationInitialized becomes false.
 */
private fun JSONObject.toVariation(): SongVariation = SongVariation(
    id = getString("id"),
    name = getString("name"),
    modifiedAt = getLong("modifiedAt"),
    settings = getJSONObject("settings").toSettings(),
    usesGlobalSettings = optBoolean("usesGlobalSettings", true),
    sourceImageFilename = optString("sourceImageFilename", ""),
    recognitionJson = nullableString("recognitionJson"),
    targetKey = nullableString("targetKey"),
    tempoBpm = nullableInt("tempoBpm"),
    attribution = nullableString("attribution"),
    sourceUrl = nullableString("sourceUrl"),
    tuneKey = nullableString("tuneKey"),
    tuneMode = nullableString("tuneMode"),
    harpOctaveShift = nullableInt("harpOctaveShift"),
    melodyPlaybackEnabled = if (has("melodyPlaybackEnabled")) getBoolean("melodyPlaybackEnabled") else null,
    droneSettings = optJSONObject("droneSettings")?.toDroneSettings(),
    preferFirstPosition = optBoolean("preferFirstPosition", true),
    harpRecommendationInitialized = optBoolean("harpRecommendationInitialized", false),
)

private fun HarpSettingsSnapshot.toJson(): JSONObject = JSONObject().apply {
    put("harpKey", harpKey)
    put("tuning", tuning)
    put("position", position)
    put("scaleName", scaleName)
    put("includeBends", includeBends)
    put("a4Frequency", a4Frequency)
    putOpt("customConfigurationId", customConfigurationId)
}

private fun JSONObject.toSettings(): HarpSettingsSnapshot = HarpSettingsSnapshot(
    harpKey = getString("harpKey"),
    tuning = getString("tuning"),
    position = getInt("position"),
    scaleName = getString("scaleName"),
    includeBends = getBoolean("includeBends"),
    a4Frequency = getInt("a4Frequency"),
    customConfigurationId = nullableString("customConfigurationId"),
)

private fun SongDroneSettings.toJson(): JSONObject = JSONObject().apply {
    put("enabled", enabled)
    putOpt("tonalCenterOverride", tonalCenterOverride)
    // The preset is stored by enum name; valueOf on read throws IllegalArgumentException for a
    // name no DronePreset entry has.
    put("preset", preset.name)
    put("rootOctave", rootOctave)
    put("volume", volume)
    put("customTones", JSONArray().apply {
        customTones.forEach {
            put(JSONObject().put("semitones", it.semitones).put("octaveOffset", it.octaveOffset).put("gain", it.gain).put("enabled", it.enabled))
        }
    })
}

private fun JSONObject.toDroneSettings(): SongDroneSettings = SongDroneSettings(
    enabled = optBoolean("enabled", false),
    tonalCenterOverride = nullableString("tonalCenterOverride"),
    preset = DronePreset.valueOf(getString("preset")),
    rootOctave = getInt("rootOctave"),
    volume = getDouble("volume"),
    customTones = array("customTones").objects().map {
        // Arguments are positional, so their order must match DroneToneSetting's parameters:
        // semitones, octaveOffset, gain, enabled.
        DroneToneSetting(it.getInt("semitones"), it.getInt("octaveOffset"), it.getDouble("gain"), it.getBoolean("enabled"))
    },
)
