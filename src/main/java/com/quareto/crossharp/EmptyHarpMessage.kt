/*
 * Renders one grey placeholder text as a lazy-list item, and picks its wording by whether the user
 * owns any harps at all.
 */
package com.quareto.crossharp

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EmptyHarpMessage(
    private val state: CrossHarpState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                        // An empty owned list means there is nothing to filter, so the prompt asks
                        // the user to add harps; otherwise harps exist but the search and filters
                        // removed every match.
                        val message = if (state.ownedHarps.isEmpty()) {
                            "Add the harmonicas you own to receive useful song recommendations."
                        } else {
                            "No harps match the current search and filters."
                        }
                        Text(
                            message,
                            modifier = Modifier.padding(12.dp),
                            color = Color(0xFF777777),
                            fontSize = 11.sp,
                        )
    }
}
