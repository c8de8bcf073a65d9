/*
 * Fetches tune search results and tune details from The Session's JSON API and turns them into
 * summary and detail objects. Both suspend entry points switch to the IO dispatcher and share one
 * blocking request helper. That helper turns any failure into an IllegalStateException with a
 * message for the user. Search results are kept only when every normalized query word appears in
 * the name or alias. They are then ordered by rank and by lowercase name, and filteredResults
 * applies the same filter and order to a list already loaded.
 */
package com.quareto.crossharp

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object TheSessionApi {
    suspend fun searchTunes(query: String): List<TheSessionTuneSummary> = withContext(Dispatchers.IO) {
        // The trimmed query is URL-encoded as UTF-8, so spaces and punctuation survive in the
        // query string.
        val encodedQuery = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name())
        val json = request("${TheSessionSource.homeUrl}/tunes/search?q=$encodedQuery&format=json&perpage=50")
        val tunes = json.optJSONArray("tunes") ?: JSONArray()
        // The query is normalized like the names, so "Silver-Spear" gives the terms "silver" and
        // "spear". A blank query gives no terms, and all() on an empty list keeps every result.
        val searchTerms = normalizedSearchText(query)
            .split(' ')
            .filter(String::isNotBlank)
        List(tunes.length()) { index ->
            val item = tunes.getJSONObject(index)
            TheSessionTuneSummary(
                id = item.getInt("id"),
                name = item.getString("name"),
                alias = item.nullableString("alias"),
                type = item.optString("type", "tune"),
                key = item.nullableString("key"),
                settingCount = item.optInt("settingCount", 0),
            )
        }.filter { tune ->
            val searchableText = normalizedSearchText(
                listOfNotNull(tune.name, tune.alias).joinToString(" "),
            )
            // Each term is a substring match, so "spe" matches "spear", and the terms may appear
            // in any order.
            searchTerms.all(searchableText::contains)
        }.sortedWith(
            compareBy<TheSessionTuneSummary> { searchRank(it, query) }
                .thenBy { it.name.lowercase() },
        )
    }

    suspend fun tune(id: Int): TheSessionTuneDetail = withContext(Dispatchers.IO) {
        val json = request("${TheSessionSource.homeUrl}/tunes/$id?format=json")
        val settings = json.optJSONArray("settings") ?: JSONArray()
        TheSessionTuneDetail(
            id = json.getInt("id"),
            name = json.getString("name"),
            type = json.optString("type", "tune"),
            settings = List(settings.length()) { index ->
                val item = settings.getJSONObject(index)
                // A missing member object gives null, and the member id is read only when it is
                // present and not JSON null.
                val member = item.optJSONObject("member")?.let { value ->
                    TheSessionMember(
                        id = value.takeIf { it.has("id") && !it.isNull("id") }?.optInt("id"),
                        name = value.optString("name", ""),
                    )
                }
                TheSessionSetting(
                    id = item.getInt("id"),
                    key = item.optString("key", "Cmajor"),
                    abc = item.getString("abc"),
                    member = member,
                    meter = item.nullableString("meter"),
                    timesPlayed = item.nullableInt("timesPlayed"),
                )
            },
            aliases = json.optJSONArray("aliases")?.strings().orEmpty(),
            timesPlayed = json.nullableInt("timesPlayed"),
        )
    }

    internal fun filteredResults(
        query: String,
        tunes: List<TheSessionTuneSummary>,
    ): List<TheSessionTuneSummary> {
        val searchTerms = normalizedSearchText(query)
            .split(' ')
            .filter(String::isNotBlank)
        // Unlike searchTunes, a query with no usable terms returns an empty list here.
        return tunes.filter { tune ->
            val searchableText = normalizedSearchText(
                listOfNotNull(tune.name, tune.alias).joinToString(" "),
            )
            searchTerms.isNotEmpty() && searchTerms.all(searchableText::contains)
        }.sortedWith(
            compareBy<TheSessionTuneSummary> { searchRank(it, query) }
                .thenBy { it.name.lowercase() },
        )
    }

    /** Writes a play count short for the screen: 950, 1.2k, 12k. */
    fun formatCount(count: Int): String = when {
        count < 1_000 -> count.toString()
        // The tenths digit is truncated, not rounded: 1234 gives 1 and 2, so "1.2k", and 1999
        // gives "1.9k". Negative counts fall into the first branch.
        count < 10_000 -> "${count / 1_000}.${count % 1_000 / 100}k"
        else -> "${count / 1_000}k"
    }

    // Lower ranks sort first: exact name, exact alias, name contains, alias contains, anything else.
    private fun searchRank(tune: TheSessionTuneSummary, query: String): Int {
        // Ranks compare the whole normalized query. For example, "silver spear" against the name
        // "The Silver Spear" matches only by containment, so it gets rank 2.
        val search = normalizedSearchText(query)
        val name = normalizedSearchText(tune.name)
        val alias = normalizedSearchText(tune.alias.orEmpty())
        return when {
            name == search -> 0
            alias == search -> 1
            name.contains(search) -> 2
            alias.contains(search) -> 3
            else -> 4
        }
    }

    /**
     * Every run of non-alphanumeric characters becomes one space, so "O'Neill's March" becomes "o
     * neill s march".
     */
    private fun normalizedSearchText(value: String): String =
        value.lowercase()
            .map { character -> if (character.isLetterOrDigit()) character else ' ' }
            .joinToString("")
            .replace(" +".toRegex(), " ")
            .trim()

    /**
     * The call blocks, so it must run off the main thread, as both suspend callers do through
     * Dispatchers.IO.
     */
    private fun request(url: String): JSONObject {
        val endpoint = URL(url)
        val connection = endpoint.openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Cross Harp/1.0 (The Session tune browser)")
            // Reading responseCode sends the request. A non-2xx status throws a message that
            // starts with "The Session", so the catch below passes it on unchanged.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("The Session could not be reached. Check your connection and try again.")
            }
            // Malformed JSON or a read error lands in the catch and is replaced by the generic
            // connection message.
            JSONObject(connection.inputStream.bufferedReader().use { reader -> reader.readText() })
        } catch (error: Exception) {
            val message = error.message
            throw IllegalStateException(
                if (message != null && message.startsWith("The Session")) message
                else "The Session could not be reached. Check your connection and try again.",
                error,
            )
        } finally {
            // The connection is released on both success and failure.
            connection.disconnect()
        }
    }
}
