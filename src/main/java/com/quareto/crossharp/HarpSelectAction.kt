/*
 * Builds a click handler that selects a harp: the custom configuration if given, otherwise its
 * tuning and then its key; either way it then clears the detail screen.
 */
package com.quareto.crossharp

internal fun HarpSelectAction(custom: SeydelConfig?, state: CrossHarpState, harp: OwnedHarpEntry): () -> Unit = {
                if (custom != null) {
                    state.selectCustom(custom)
                } else {
                    state.selectTuning(harp.tuning)
                    state.selectHarp(harp.key)
                }
                state.detailScreen = DetailScreen.None
            }
