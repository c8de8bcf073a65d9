package com.quareto.crossharp

import android.content.Context
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Everything the screens read and change, held as Compose state so they recompose. Derived values
 * (song key, the harmonica model, the selected custom harp) are computed, never stored.
 */
class CrossHarpState {
    /** The harp's key with its register prefix, e.g. "C" or "LF". */
    var harpKey by mutableStateOf("C")
    var tuning by mutableStateOf("Standard Richter")
    /** Circle-of-fifths position, 1..12. */
    var position by mutableIntStateOf(2)
    var scale by mutableStateOf(scales.first { it.name == "Major" })
    var includeBends by mutableStateOf(false)
    var selectedOctave by mutableIntStateOf(0)
    var a4Frequency by mutableIntStateOf(442)

    /** Index into [selectorSongKeys] the harp finder last chose (0 = Any). */
    var proposedSongKey by mutableIntStateOf(0)

    var tunerEnabled by mutableStateOf(false)
    var tunerReading by mutableStateOf<TunerReading?>(null)

    var ownedHarps by mutableStateOf(listOf(OwnedHarpEntry("C", "Standard Richter")))
    var customHarps by mutableStateOf(listOf<SeydelConfig>())
    var selectedCustomId by mutableStateOf<String?>(null)
    /** The custom harp the custom-harp detail screen shows. */
    var inventoryCustomId by mutableStateOf<String?>(null)
    var trumpeterRendering by mutableStateOf(false)
    /** Bumped when a custom harp is chosen, so players bound to the old instrument restart. */
    var instrumentPlaybackSessionId by mutableIntStateOf(0)

    var songs by mutableStateOf(listOf<SongSummary>())
    var selectedSongId by mutableStateOf<String?>(null)
    var selectedVariationId by mutableStateOf<String?>(null)
    var sheetMusicPageSize by mutableStateOf(SheetMusicPageSize.USLetter)

    var selectedSessionTune by mutableStateOf<TheSessionTuneSummary?>(null)
    var selectedSessionDetail by mutableStateOf<TheSessionTuneDetail?>(null)
    var selectedSessionSetting by mutableStateOf<TheSessionSetting?>(null)
    /** The song a The Session setting was turned into; not part of the library until saved. */
    var sessionPreviewSong by mutableStateOf<SongSummary?>(null)

    var selectedTab by mutableStateOf(AppTab.Harp)
    private var openDetail by mutableStateOf(DetailScreen.None)
    /** Detail screens the user came from, oldest first. */
    private var backStack by mutableStateOf(listOf<DetailScreen>())

    /** Assigning opens a screen like [setDetailScreen]. */
    var detailScreen: DetailScreen
        get() = openDetail
        set(value) = setDetailScreen(value)

    val selectedCustom: SeydelConfig? get() = selectedCustomId?.let { id -> customHarps.firstOrNull { it.id == id } }

    private val harpEntry get() = OwnedHarpEntry(harpKey, tuning)
    /** The key without its register prefix ("LF" gives "F"). */
    val bareHarpKey: String get() = harpEntry.bareKey
    val displayHarpKey: String
        get() = harpEntry.let { if (it.register == HarpRegister.Standard) it.bareKey else "${it.register.displayName} ${it.bareKey}" }

    /** The selected custom harp's model, else the model of the key and tuning. */
    val harmonica: HarmonicaModel by derivedStateOf { selectedCustom?.let(::loadCustomHarmonica) ?: loadHarmonica(harpKey, tuning) }

    /** The key played in [position] on the current harp, the inverse of [positionFor]. */
    fun playingKeyForPosition(position: Int): String = circleKeys[(circleIndex(bareHarpKey) + position - 1 + 12) % 12]
    val songKey: String get() = playingKeyForPosition(position)

    /** The current harp settings, as variations and preferences store them. */
    val harpSettings: HarpSettingsSnapshot
        get() = HarpSettingsSnapshot(harpKey, tuning, position, scale.name, includeBends, a4Frequency, selectedCustomId)

    fun applyHarpSettings(settings: HarpSettingsSnapshot) {
        val custom = settings.customConfigurationId?.let { id -> customHarps.firstOrNull { it.id == id } }
        if (custom != null) selectCustom(custom) else {
            selectTuning(settings.tuning)
            selectHarp(settings.harpKey)
        }
        position = settings.position
        scale = scales.firstOrNull { it.name == settings.scaleName } ?: scale
        includeBends = settings.includeBends
        a4Frequency = settings.a4Frequency
    }

    /** Chooses a stock harp key; any custom harp is deselected. */
    fun selectHarp(key: String) {
        selectedCustomId = null
        harpKey = key
        trumpeterRendering = false
    }

    /** Chooses a stock tuning; any custom harp is deselected. */
    fun selectTuning(tuning: String) {
        selectedCustomId = null
        this.tuning = tuning
        trumpeterRendering = false
    }

    /** Chooses a custom harp with its key, tuning and rendering, and restarts instrument playback. */
    fun selectCustom(config: SeydelConfig) {
        selectedCustomId = config.id
        harpKey = config.harpKey
        tuning = config.tuning
        trumpeterRendering = config.trumpeterRendering
        instrumentPlaybackSessionId += 1
    }

    /** Adds the custom harp or replaces the one with its id, and keeps one owned entry for it. */
    fun addOrReplaceCustom(config: SeydelConfig) {
        val index = customHarps.indexOfFirst { it.id == config.id }
        customHarps = if (index < 0) customHarps + config else customHarps.toMutableList().also { it[index] = config }
        val entry = OwnedHarpEntry(config.harpKey, config.tuning, config.id)
        val owned = ownedHarps.indexOfFirst { it.customConfigurationId == config.id }
        ownedHarps = if (owned < 0) ownedHarps + entry else ownedHarps.toMutableList().also { it[owned] = entry }
    }

    /** Drops the custom harp and its owned entry; if it was selected, the stock harp of its key and tuning is. */
    fun removeCustom(config: SeydelConfig) {
        customHarps = customHarps.filterNot { it.id == config.id }
        ownedHarps = ownedHarps.filterNot { it.customConfigurationId == config.id }
        if (selectedCustomId == config.id) selectTuning(tuning)
        if (inventoryCustomId == config.id) inventoryCustomId = null
    }

    fun replaceOwnedHarps(entries: List<OwnedHarpEntry>) {
        ownedHarps = entries
    }

    /** Removes the owned harp; a custom one leaves the custom harps too. */
    fun removeOwnedHarp(harp: OwnedHarpEntry) {
        harp.customConfigurationId?.let { id -> customHarps.firstOrNull { it.id == id } }?.let(::removeCustom)
        ownedHarps = ownedHarps.filterNot { it.id == harp.id }
    }

    fun saveCustomHarps(context: Context) = SeydelConfigStore.save(context, customHarps)

    /** The selected song, from the library or the The Session preview. */
    fun activeSong(): SongSummary? = songs.firstOrNull { it.id == selectedSongId } ?: sessionPreviewSong?.takeIf { it.id == selectedSongId }

    /** Replaces one variation with [transform]'s result, stamped with a new modifiedAt. */
    fun updateVariation(songId: String, variationId: String, transform: (SongVariation) -> SongVariation) {
        val update = { song: SongSummary ->
            if (song.id != songId) song else song.copy(variations = song.variations.map {
                if (it.id == variationId) transform(it).copy(modifiedAt = System.currentTimeMillis()) else it
            })
        }
        songs = songs.map(update)
        sessionPreviewSong = sessionPreviewSong?.let(update)
    }

    /** Selects the variation and makes its harp, position and scale the current ones. */
    fun applySongVariation(songId: String, variationId: String) {
        val variation = (songs + listOfNotNull(sessionPreviewSong)).firstOrNull { it.id == songId }
            ?.variations?.firstOrNull { it.id == variationId } ?: return
        selectedSongId = songId
        selectedVariationId = variationId
        applyHarpSettings(variation.settings)
    }

    fun renameSongVariation(songId: String, variationId: String, name: String) =
        updateVariation(songId, variationId) { it.copy(name = name) }

    /** Deletes the variation; if it was selected, the song's first remaining one is. */
    fun deleteSongVariation(songId: String, variationId: String) {
        val update = { song: SongSummary ->
            if (song.id != songId) song else song.copy(variations = song.variations.filterNot { it.id == variationId })
        }
        songs = songs.map(update)
        sessionPreviewSong = sessionPreviewSong?.let(update)
        if (selectedVariationId == variationId) selectedVariationId = activeSong()?.variations?.firstOrNull()?.id
    }

    fun addSong(song: SongSummary) {
        songs = songs + song
    }

    fun deleteSong(songId: String) {
        songs = songs.filterNot { it.id == songId }
        if (selectedSongId == songId && activeSong() == null) {
            selectedSongId = null
            selectedVariationId = null
        }
    }

    fun openSessionTune(tune: TheSessionTuneSummary) {
        selectedSessionTune = tune
        setDetailScreen(DetailScreen.TheSessionTune)
    }

    fun previewSessionSetting(setting: TheSessionSetting) {
        selectedSessionSetting = setting
        selectedSongId = null
        setDetailScreen(DetailScreen.TheSessionPreview)
    }

    /**
     * Opens [screen]. A screen already on the way back is returned to; None closes every detail
     * screen, showing the selected tab.
     */
    @JvmName("openDetailScreen")
    fun setDetailScreen(screen: DetailScreen) {
        val earlier = backStack.indexOf(screen)
        when {
            screen == DetailScreen.None -> backStack = emptyList()
            earlier >= 0 -> backStack = backStack.take(earlier)
            screen != openDetail && openDetail != DetailScreen.None -> backStack = backStack + openDetail
        }
        openDetail = screen
    }

    /** Returns to where the user came from: the previous detail screen, else the tab. */
    fun goBack() {
        openDetail = backStack.lastOrNull() ?: DetailScreen.None
        backStack = backStack.dropLast(1)
    }

    /** Shows [tab] with no detail screen open. */
    fun selectTab(tab: AppTab) {
        selectedTab = tab
        setDetailScreen(DetailScreen.None)
    }

    /** Restores custom harps, preferences, owned harps and the song library, in that order. */
    fun restore(context: Context) {
        customHarps = SeydelConfigStore.load(context)
        CrossHarpPreferences.restore(context, this)
        OwnedHarpStore.restore(context, this)
        songs = SongLibraryStore.load(context)
    }
}
