/*
 * Keeps song summaries in one JSON file in the app's private files directory. save writes the
 * encoded list to a temporary file and then moves it over the real one. load decodes it back.
 */
package com.quareto.crossharp

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object SongLibraryStore {
    private const val fileName = "CrossHarpSongLibrary.json"
    private const val version = 1

    fun load(context: Context): List<SongSummary> {
        val file = File(context.filesDir, fileName)
        if (!file.exists()) return emptyList()
        // Any read or parse failure returns an empty list instead of throwing.
        return runCatching { decode(file.readText()) }.getOrDefault(emptyList())
    }

    fun save(context: Context, songs: List<SongSummary>) {
        val file = File(context.filesDir, fileName)
        val tmp = File(context.filesDir, "$fileName.tmp")
        tmp.writeText(encode(songs))
        // If the rename fails, the temporary file is copied over the target and then removed.
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    internal fun encode(songs: List<SongSummary>): String = JSONObject().apply {
        put("version", version)
        put("songs", JSONArray().apply { songs.forEach { put(it.toJson()) } })
    }.toString()

    internal fun decode(encoded: String): List<SongSummary> {
        val root = JSONObject(encoded)
        // A missing songs array decodes as empty, and the stored version is not checked.
        val songs = root.optJSONArray("songs") ?: return emptyList()
        return buildList(songs.length()) {
            // A non-object entry makes getJSONObject throw; under load this empties the whole
            // library.
            for (i in 0 until songs.length()) add(songs.getJSONObject(i).toSong())
        }
    }
}
