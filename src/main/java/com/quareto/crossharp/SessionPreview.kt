package com.quareto.crossharp

import android.content.Context
import kotlin.math.abs

/** The major key a signature of [fifths] names, spelled as [circleKeys] spells it (2 → "D", -1 → "F"). */
fun keyForFifths(fifths: Int): String = circleKeys[((fifths % 12) + 12) % 12]

/**
 * Builds the preview song of one setting: its parsed score in the current harp settings, then moved
 * to the owned harp that [bestSessionRecommendation] picks, when there is one.
 */
internal fun buildSessionPreviewSong(
    setting: TheSessionSetting,
    tune: TheSessionTuneDetail,
    state: CrossHarpState,
    @Suppress("UNUSED_PARAMETER") context: Context,
): SongSummary {
    val parsed = TheSessionAbcParser.parse(setting.abc, setting.key, tune.type, setting.id)
    val variation = SongVariation(
        name = "Setting ${setting.id}",
        settings = state.harpSettings,
        recognitionJson = parsed.json,
        sourceUrl = TheSessionSource.settingUrl(tune.id, setting.id),
        attribution = setting.member?.name?.takeIf(String::isNotBlank),
        tuneKey = parsed.sourceKey,
        tuneMode = parsed.mode,
    )
    val best = bestSessionRecommendation(state, RecognizedScore.decode(parsed.json), variation)
    val matched = SongVariationBestMatchLambda(best?.evaluation, parsed.sourceKey)(variation)
    val recommended = best?.let { matched.copy(settings = matched.settings.copy(includeBends = it.includesBends)) } ?: matched
    return SongSummary(title = tune.name, variations = listOf(recommended))
}

/**
 * How much of [score], played in [targetKey], one owned harp covers with or without bends (as the
 * variation's settings say), in the octave shift that covers most; null when the harp can't load
 * or the score has no notes.
 */
internal fun evaluateSongHarp(
    state: CrossHarpState,
    score: RecognizedScore,
    variation: SongVariation,
    entry: OwnedHarpEntry,
    targetKey: String,
): SongHarpEvaluation? {
    if (score.notes.isEmpty()) return null
    val harp = entry.customConfigurationId
        ?.let { id -> state.customHarps.find { it.id == id }?.let(::loadCustomHarmonica) ?: return null }
        ?: runCatching { loadHarmonica(entry.key, entry.tuning) }.getOrNull()
        ?: return null
    val open = harp.notesInHoleOrder.filter { it.bendSteps == 0 }.map { it.absolutePitch }.toSet()
    val bent = if (variation.settings.includeBends) {
        harp.notesInHoleOrder.filter { it.bendSteps > 0 }.map { it.absolutePitch }.toSet() - open
    } else {
        emptySet()
    }
    val keyShift = semitoneShift(variation.tuneKey ?: keyForFifths(score.keySignature.fifths), targetKey)
    val position = positionFor(circleIndex(targetKey) + 1, circleIndex(harp.tonicKey) + 1)
    return (-3..3).map { octaveShift ->
        val pitches = score.notes.map { it.midi + keyShift + octaveShift * 12 }
        SongHarpEvaluation(
            entry = entry,
            position = position,
            octaveShift = octaveShift,
            playableNotes = pitches.count { it in open || it in bent },
            totalNotes = pitches.size,
            bendNotes = pitches.count { it in bent },
        )
    }.sortedWith(
        compareByDescending<SongHarpEvaluation> { it.playableNotes }
            .thenBy { it.bendNotes }
            .thenBy { abs(it.octaveShift) }
    ).first()
}
