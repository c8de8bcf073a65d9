/*
 * Renders one page of a recognized score as a lazy-list item. It selects the page's measure groups
 * by index and passes them, the song context and the current highlight to RecognizedScorePage,
 * showing the title only on page zero. Reading the highlight state here makes the item recompose
 * when that state changes.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SongVariationPlayerPageItem(
        private val songTitle: String,
        private val score: RecognizedScore,
        private val pages: List<List<List<RecognizedScore.Measure>>>,
        private val variation: SongVariation,
        private val state: CrossHarpState,
        private val transpose: Int,
        private val highlightedNoteIdState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pageMeasures = pages[index]
        val highlightedNoteId = highlightedNoteIdState.value
        val isFirstPage = index == 0
        // The start index grows by five per page, so page 2 gives 10.
        val pageOffset = index * 5

        RecognizedScorePage(
            songTitle = songTitle,
            score = score,
            pageMeasures = pageMeasures,
            variation = variation,
            state = state,
            transpose = transpose,
            highlightedNoteId = highlightedNoteId,
            showTitle = isFirstPage,
            pageStartMeasureIndex = pageOffset
        )

    }
}
