/*
 * Handles an interval choice for one custom drone tone. It copies the tone list, replaces the tone
 * at index with the new semitone count, and writes the whole list back to the variation.
 */
package com.quareto.crossharp

internal class ToneIntervalSetter(
    private val droneSettings: SongDroneSettings,
    private val index: Int,
    private val tone: DroneToneSetting,
    private val state: CrossHarpState,
    private val song: SongSummary,
    private val variation: SongVariation,
) : (String) -> Unit {
    override fun invoke(interval: String) {
                                                    // The list is copied from the captured
                                                    // droneSettings, not from the variation inside the
                                                    // update, so every other tone keeps the value it had
                                                    // when this setter was built.
                                                    val tones = droneSettings.customTones.toMutableList()
                                                    // The index must lie within customTones or set
                                                    // throws. The interval must parse as an Int, so "7"
                                                    // gives semitones = 7.
                                                    tones[index] = tone.copy(semitones = interval.toInt())
                                                    // The update creates a default SongDroneSettings
                                                    // when the variation has none, then replaces
                                                    // customTones as a whole.
                                                    state.updateVariation(song.id, variation.id) {
                                                        it.copy(
                                                            droneSettings = (it.droneSettings ?: SongDroneSettings()).copy(
                                                                customTones = tones
                                                            )
                                                        )
                                                    }
    }
}
