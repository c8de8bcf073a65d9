/*
 * Searches The Session for tunes, shows one tune's settings, and turns a chosen setting into a
 * playable song preview; it also ranks owned harps for a score. Screens pass selections through
 * CrossHarpState. A tapped search result goes to state.openSessionTune. The tune screen reads
 * selectedSessionTune, loads its detail with TheSessionApi.tune and caches it in
 * selectedSessionDetail. Preview hands the setting to state.previewSessionSetting. The preview
 * screen reads selectedSessionDetail and selectedSessionSetting, stores the built song in
 * sessionPreviewSong and selects it. When a screen's required selection is null, it sends the
 * state back one screen through setDetailScreen, and every loading or error message goes through
 * StatusPanel.
 */
package com.quareto.crossharp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * sessionAccent colours action text, play counts and the progress spinner; the other two colours
 * are used only by TheSessionSourceIcon.
 */
private val sessionAccent = Color(0xFFD4520B)
private val sessionGold = Color(0xFFE5B238)
private val sessionBrown = Color(0xFF330000)

/**
 * Search screen: a query field and button start one request at a time, and the area below shows a
 * spinner, an error, an empty-state prompt or the result list.
 */
@Composable
fun TheSessionSearchScreen(state: CrossHarpState) {
    // Only the query is saveable. After the activity is recreated, the text survives but results,
    // flags and error reset, so the first-visit prompt shows again.
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<TheSessionTuneSummary>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    // Separates "never searched" from "searched and got nothing", which picks the empty-state
    // message.
    var hasSearched by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // Trims the query and ignores blank text or a request already in flight, so repeated taps
    // cannot start overlapping searches. The flags are set before launching so the next
    // recomposition already shows the spinner. The coroutine runs in the composition's scope, so
    // leaving the screen cancels it.
    fun runSearch() {
        val cleanQuery = query.trim()
        if (cleanQuery.isEmpty() || isSearching) return
        isSearching = true
        hasSearched = true
        error = null
        scope.launch {
            // A failure clears the old results and keeps the exception's message, or a fixed
            // fallback when the message is null.
            runCatching {
                TheSessionApi.searchTunes(cleanQuery)
            }.onSuccess { loaded ->
                results = loaded
            }.onFailure { throwable ->
                results = emptyList()
                error = throwable.message ?: "The Session could not be reached."
            }
            // Reset after either outcome, which re-enables the button and lets the when below show
            // results or the error.
            isSearching = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text("Search The Session") }
            )
            Spacer(Modifier.width(8.dp))
            // isNotBlank matches runSearch's trim check, so a query of only spaces leaves the
            // button disabled. The label colour follows the same condition.
            TextButton(
                onClick = ::runSearch,
                enabled = query.isNotBlank() && !isSearching
            ) {
                Text(
                    "Search",
                    color = if (query.isNotBlank() && !isSearching) sessionAccent
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        when {
            // Branch order matters: the spinner wins over a stale error, and an error wins over
            // the list. An error stays until the next search sets it back to null.
            isSearching -> StatusPanel("Searching The Session…", progress = true)
            error != null -> StatusPanel(error.orEmpty())
            // The "\n" splits a headline from a hint line inside the centred panel.
            results.isEmpty() -> StatusPanel(
                if (hasSearched) {
                    "No tunes found\nTry a shorter title or alternate spelling."
                } else {
                    "Find a traditional tune\nSearch community-contributed settings from The Session."
                }
            )
            else -> LazyColumn(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Items are keyed by tune id, so ids must be unique within one result list;
                // LazyColumn rejects duplicate keys.
                items(results, key = { it.id }) { tune ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                            .clickable { state.openSessionTune(tune) }
                            .padding(horizontal = 11.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TheSessionSourceIcon(size = 18.dp)
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                tune.name,
                                color = Color.Black,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Example: type "reel" and key "Dmajor" give "reel · Dmajor". When
                            // both are null (or the joined text is blank) the line falls back to
                            // the count, e.g. "3 settings". The key is shown raw here, not passed
                            // through displaySessionKey.
                            val meta = listOfNotNull(tune.type, tune.key)
                                .joinToString(" · ")
                                .ifBlank { "${tune.settingCount} settings" }
                            Text(
                                meta,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 10.sp
                            )
                        }
                        Icon(
                            Icons.Default.ChevronRight,
                            null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            modifier = Modifier.size(14.dp)
                        )
                    }
                }
                // A trailing spacer so the last card does not touch the attribution button.
                item { Spacer(Modifier.height(8.dp)) }
            }
        }
        // Sits outside the when, so the attribution link to TheSessionSource.homeUrl is visible in
        // every state of the screen.
        TextButton(
            onClick = { uriHandler.openUri(TheSessionSource.homeUrl) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
        ) {
            Text(
                "From community contributions on TheSession.org, licensed under CC BY-NC-SA 3.0.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Tune screen: shows the selected tune's header, attribution and one card per setting, loading the
 * detail unless the state already caches it for this tune.
 */
@Composable
fun TheSessionTuneScreen(state: CrossHarpState) {
    val tune = state.selectedSessionTune
    // Keyed on the tune id and the cached detail, so choosing another tune or a new cache entry
    // re-seeds the local model from state. Returning to the same tune therefore starts with its
    // detail and skips the request.
    var model by remember(tune?.id, state.selectedSessionDetail) { mutableStateOf(state.selectedSessionDetail) }
    // Keyed only on the tune id, so an error from one tune is cleared when another tune is opened.
    var error by remember(tune?.id) { mutableStateOf<String?>(null) }
    // The redirect runs inside LaunchedEffect rather than during composition; the early return
    // draws nothing for this frame.
    if (tune == null) {
        LaunchedEffect(Unit) { state.setDetailScreen(DetailScreen.TheSessionSearch) }
        return
    }
    // Restarts whenever the tune id changes. If the model already holds this tune's detail, no
    // request is made.
    LaunchedEffect(tune.id) {
        if (model?.id == tune.id) return@LaunchedEffect
        runCatching {
            TheSessionApi.tune(tune.id)
        }.onSuccess {
            model = it
            // Also written to state, because the preview screen reads selectedSessionDetail. That
            // write changes this screen's remember key, which re-seeds model with the same value.
            state.selectedSessionDetail = it
        }.onFailure {
            error = it.message ?: "This tune could not be loaded."
        }
    }
    when {
        // An error wins over the loading panel, so a failed load does not spin forever.
        error != null -> StatusPanel(error.orEmpty())
        // A detail of the previously opened tune counts as not loaded yet.
        model?.id != tune.id -> StatusPanel("Loading settings…", progress = true)
        else -> {
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    // This branch is reached only when model's id equals the tune's id.
                    val detail = model!!
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                            .padding(10.dp)
                    ) {
                        Row(verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f)) {
                                Text(detail.name, fontWeight = FontWeight.SemiBold)
                                if (detail.aliases.isNotEmpty()) {
                                    Text(
                                        detail.aliases.joinToString(" · "),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 10.sp,
                                        fontStyle = FontStyle.Italic,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            // Shows the tune's play count formatted by formatCount with a "×"
                            // suffix, or the source name when the count is null.
                            Text(
                                detail.timesPlayed?.let { "${TheSessionApi.formatCount(it)}×" } ?: "The Session",
                                color = sessionAccent,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
                item {
                    Text(
                        "From community contributions on TheSession.org, licensed under CC BY-NC-SA 3.0.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center
                    )
                }
                // withIndex gives each card a 1-based label, so the third setting reads "#3".
                // Cards are keyed by setting id, which must be unique within the tune.
                items(model!!.settings.withIndex().toList(), key = { it.value.id }) { (index, setting) ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                            .padding(9.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "#${index + 1}",
                                color = Color.Black,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                            // A blank key is omitted entirely, spacer included. Otherwise it is
                            // reformatted, e.g. "Edorian" becomes "E Dorian".
                            setting.key.takeIf(String::isNotBlank)?.let { key ->
                                Spacer(Modifier.width(5.dp))
                                Text(
                                    key.displaySessionKey(),
                                    color = Color.Black,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // Meter is optional and hidden when null or blank.
                            setting.meter?.takeIf(String::isNotBlank)?.let { meter ->
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    meter,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp,
                                    maxLines = 1
                                )
                            }
                            // With a count, a weighted Row centres it in the free space. Without
                            // one, the elvis adds an equally weighted Spacer, so Preview stays
                            // pushed to the right edge either way. The elvis fires only for a null
                            // count, because let returns Unit rather than null.
                            setting.timesPlayed?.let { count ->
                                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
                                    Text(
                                        "${TheSessionApi.formatCount(count)}×",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 10.sp,
                                        maxLines = 1
                                    )
                                }
                            } ?: Spacer(Modifier.weight(1f))
                            // Preview passes this setting to the state.
                            TextButton(
                                onClick = { state.previewSessionSetting(setting) },
                                modifier = Modifier.height(26.dp),
                                contentPadding = PaddingValues(horizontal = 9.dp)
                            ) {
                                Text("Preview", color = sessionAccent, fontWeight = FontWeight.Medium)
                            }
                        }
                        // The raw ABC text is previewed in monospace and cut to two lines; a blank
                        // ABC string shows nothing.
                        if (setting.abc.isNotBlank()) {
                            Text(
                                setting.abc,
                                modifier = Modifier.padding(top = 5.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 9.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // The outer 14dp bottom padding plus the inner 8dp keep the final attribution
                // clear of the list's end.
                item {
                    Text(
                        "From community contributions on TheSession.org, licensed under CC BY-NC-SA 3.0.",
                        modifier = Modifier
                            .padding(bottom = 14.dp)
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Preview screen: builds a playable song for the selected setting once, reuses it while the same
 * setting stays selected, and offers source, licence and save actions above the song view.
 */
@Composable
fun TheSessionPreviewScreen(state: CrossHarpState) {
    val context = LocalContext.current
    val tune = state.selectedSessionDetail
    val setting = state.selectedSessionSetting
    // Keyed on the setting id, so another setting's failure does not carry over.
    var error by remember(setting?.id) { mutableStateOf<String?>(null) }
    // Without both a detail and a setting there is nothing to build, so the state goes back to the
    // tune screen.
    if (tune == null || setting == null) {
        LaunchedEffect(Unit) { state.setDetailScreen(DetailScreen.TheSessionTune) }
        return
    }
    // A built song is recognised by its first variation's sourceUrl. When that equals this
    // setting's URL, the song is only re-selected, not rebuilt, e.g. when the user comes back to
    // the same setting.
    LaunchedEffect(tune.id, setting.id) {
        val existingSource = state.sessionPreviewSong?.variations?.firstOrNull()?.sourceUrl
        val expectedSource = TheSessionSource.settingUrl(tune.id, setting.id)
        if (existingSource == expectedSource) {
            state.selectedSongId = state.sessionPreviewSong?.id
            state.selectedVariationId = state.sessionPreviewSong?.variations?.firstOrNull()?.id
            return@LaunchedEffect
        }
        runCatching {
            // The build runs on Dispatchers.Default; the state writes after it happen back on the
            // effect's own dispatcher.
            withContext(Dispatchers.Default) {
                buildSessionPreviewSong(setting, tune, state, context)
            }
        }.onSuccess { song ->
            state.sessionPreviewSong = song
            state.selectedSongId = song.id
            // The first variation is selected, which is the same variation the sourceUrl check
            // above reads.
            state.selectedVariationId = song.variations.first().id
        }.onFailure {
            error = it.message ?: "This setting could not be displayed."
        }
    }
    when {
        // An error hides the spinner; a song built for a different setting counts as not ready
        // yet.
        error != null -> StatusPanel(error.orEmpty())
        // The preview of another setting stays hidden until this setting's song is built.
        state.sessionPreviewSong?.variations?.firstOrNull()?.sourceUrl != TheSessionSource.settingUrl(tune.id, setting.id) -> StatusPanel(
            "Preparing playable score…",
            progress = true
        )
        else -> Column(Modifier.fillMaxSize()) {
            // Saving keeps the preview song's id, so the library entry is this same song.
            val saved = state.songs.any { it.id == state.sessionPreviewSong?.id }
            // Read here because composition locals can be read only inside composable code.
            val uriHandler = LocalUriHandler.current
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The Source button appears only when the preview song has a first variation.
                state.sessionPreviewSong?.variations?.firstOrNull()?.let { variation ->
                    TextButton(onClick = OpenSourceLinkLambda(variation, uriHandler)) { Text("Source", color = sessionAccent) }
                }
                TextButton(onClick = OpenLicenseLinkLambda(uriHandler)) { Text("Licence", color = sessionAccent) }
                Spacer(Modifier.weight(1f))
                // Disabled once a library song shares the preview song's id, so repeated taps
                // cannot add it twice.
                TextButton(onClick = { state.sessionPreviewSong?.let(state::addSong) }, enabled = !saved) {
                    Text(if (saved) "Saved to Library" else "Save to Library", color = sessionAccent)
                }
            }
            // The song view gets all the remaining height, and reads the selected song and
            // variation the effect set.
            Box(Modifier.weight(1f)) { RecognizedSongDetailScreen(state) }
        }
    }
}

/**
 * Picks the best owned harp for a score, trying each harp with and without bends.
 * Ranked by most playable notes, then no bends, fewest bend notes, first position
 * (when preferred), preferred position order, smallest octave shift and harp key.
 */
internal fun bestSessionRecommendation(
    state: CrossHarpState,
    score: RecognizedScore,
    variation: SongVariation
): SessionRecommendation? {
    // The key falls back in order: the variation's target key, then the tune key, then a key
    // derived from the score's key-signature fifths.
    val targetKey = variation.targetKey
        ?: variation.tuneKey
        ?: keyForFifths(score.keySignature.fifths)
    // Each owned harp is evaluated twice, with bends off and on, through a copy of the variation's
    // settings. Null evaluations are dropped, so two harps yield at most four candidates, and no
    // candidates gives null.
    val recommendations = state.ownedHarps.flatMap { entry ->
        listOf(false, true).mapNotNull { includeBends ->
            evaluateSongHarp(
                state,
                score,
                variation.copy(settings = variation.settings.copy(includeBends = includeBends)),
                entry,
                targetKey
            )?.let { SessionRecommendation(it, includeBends) }
        }
    }
    // Positions missing from this list rank after all listed ones.
    val preferredPositions = listOf(2, 1, 3, 4, 5, 12, 11, 6, 7, 8, 9, 10)
    // Example: two harps both play 40 notes, one only with bends. The one without bends wins
    // because false sorts before true. abs makes shifts of -1 and +1 tie. sortedWith is stable, so
    // any remaining tie keeps owned-harp order, with the no-bend candidate first.
    return recommendations.sortedWith(
        compareByDescending<SessionRecommendation> { it.evaluation.playableNotes }
            .thenBy { it.includesBends }
            .thenBy { it.evaluation.bendNotes }
            .thenBy { if (variation.preferFirstPosition && it.evaluation.position == 1) 0 else 1 }
            .thenBy {
                // indexOf returns -1 for unlisted positions, which are mapped to 99.
                val index = preferredPositions.indexOf(it.evaluation.position)
                if (index < 0) 99 else index
            }
            .thenBy { abs(it.evaluation.octaveShift) }
            .thenBy { pitchClass(it.evaluation.entry.bareKey) }
    ).firstOrNull()
}

/**
 * Full-screen centred message on the background colour, with an optional accent spinner above it.
 */
@Composable
private fun StatusPanel(message: String, progress: Boolean = false) {
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            if (progress) {
                CircularProgressIndicator(
                    Modifier.size(32.dp),
                    color = sessionAccent
                )
            }
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp)
            )
        }
    }
}

/**
 * Draws the source logo from text alone. Only the box scales with size; the letter sizes are fixed
 * in sp, and the search list passes 18dp.
 */
@Composable
fun TheSessionSourceIcon(size: Dp = 52.dp) {
    Box(
        Modifier
            .size(size)
            .background(sessionGold, RoundedCornerShape(10.dp))
            .border(
                0.5.dp,
                Color.Black.copy(alpha = 0.08f),
                RoundedCornerShape(10.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy((-3).dp)
        ) {
            Text(
                "THE",
                color = sessionBrown,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                letterSpacing = 1.2.sp
            )
            // Bottom alignment lines the small "ESSION" up with the foot of the large "S".
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "S",
                    color = sessionBrown,
                    fontSize = 22.sp,
                    fontFamily = FontFamily.Serif
                )
                Text(
                    "ESSION",
                    color = sessionBrown,
                    fontSize = 7.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
            }
        }
    }
}

/**
 * Puts a space before the mode word and capitalises modal names, while "major" and "minor" stay
 * lowercase. Examples: "Gmixolydian" becomes "G Mixolydian" and "AMinor" becomes "A minor".
 * ignoreCase matches any casing, and trim drops the leading space when the string is only a mode.
 */
private fun String.displaySessionKey(): String =
    replace("major", " major", ignoreCase = true)
        .replace("minor", " minor", ignoreCase = true)
        .replace("mixolydian", " Mixolydian", ignoreCase = true)
        .replace("dorian", " Dorian", ignoreCase = true)
        .replace("aeolian", " Aeolian", ignoreCase = true)
        .replace("ionian", " Ionian", ignoreCase = true)
        .trim()
