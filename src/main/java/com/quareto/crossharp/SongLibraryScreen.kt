/*
 * Shows the saved-song list under a header of Manage/Done and Delete Selected buttons, a card
 * leading to The Session search, and a license notice that can be closed, then either an empty
 * message or a lazy list of rows. Three pieces of local state drive it: manage mode, the selected
 * song ids, and the ids awaiting delete confirmation. The confirmation dialog opens whenever the
 * pending set is non-empty, whether Delete Selected or SongLibrarySavedRowItem (which also
 * receives it) filled it. Cancelling clears only that set, and confirming goes to
 * SongLibraryConfirmBulkDelete along with the selection and manage-mode state.
 */
package com.quareto.crossharp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Songs tab: saved songs, a manage mode to delete several, and the way to The Session. */
@Composable
fun SongLibraryScreen(state: CrossHarpState) {
    // Kept with remember, so manage mode and the selection reset if the activity is recreated,
    // unlike the notice flag below.
    val managing = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    // Ids named in the confirmation dialog; the dialog is up exactly while this set is non-empty.
    val pendingDeleteIds = remember { mutableStateOf(emptySet<String>()) }
    // rememberSaveable keeps a closed notice closed across recreation; it starts true, so a fresh
    // screen shows it.
    val showCopyright = rememberSaveable { mutableStateOf(true) }
    val uriHandler = LocalUriHandler.current
    // One list serves the emptiness checks, the item count, the keys and the rows, so they all
    // agree within one composition.
    val songs = state.songs.toList()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // Only offered in manage mode with at least one song ticked; it copies the selection
            // into the pending set instead of deleting, so the dialog still asks first.
            if (managing.value && selectedIds.value.isNotEmpty()) {
                TextButton(onClick = { pendingDeleteIds.value = selectedIds.value }) { Text("Delete Selected") }
            }
            if (songs.isNotEmpty()) {
                // Entering and leaving manage mode both clear the selection, so ticks never carry
                // over. The button is hidden when there are no songs.
                TextButton(onClick = { managing.value = !managing.value; selectedIds.value = emptySet() }) {
                    Text(if (managing.value) "Done" else "Manage", color = accent)
                }
            }
        }
        // The whole card is the tap target; it switches the detail screen to The Session search.
        Row(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                .clickable { state.setDetailScreen(DetailScreen.TheSessionSearch) }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TheSessionSourceIcon(size = 36.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text("Search The Session", fontWeight = FontWeight.Medium)
                Text("Find a traditional tune and preview it on your harps", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (showCopyright.value) {
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Tunes come from community contributions on TheSession.org, licensed under CC BY-NC-SA 3.0.",
                    Modifier.weight(1f).clickable(onClick = OpenLicenseLinkLambda(uriHandler)),
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                IconButton(onClick = SongLibraryHideCopyright(showCopyright)) {
                    Icon(Icons.Default.Close, "Hide notice")
                }
            }
        }
        if (songs.isEmpty()) {
            Text(
                "No saved songs yet\nSearch The Session, preview a setting and tap Save to Library to add it here.",
                Modifier.fillMaxWidth().padding(top = 40.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        } else {
            // Built once per composition and shared by every item; each row gets only its index
            // into songs.
            val rowItem = SongLibrarySavedRowItem(songs, managing, selectedIds, state, pendingDeleteIds)
            LazyColumn(Modifier.weight(1f).padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                items(
                    songs.size,
                    key = SongLibraryItemKey(SongLibrarySongIdSelector, songs),
                    contentType = SongLibraryItemContentType(SongLibraryNoContentType, songs)
                ) { index -> with(rowItem) { Content(index) } }
            }
        }
    }
    if (pendingDeleteIds.value.isNotEmpty()) {
        // The title counts pending ids, not the selection: a pending set of one gives "Delete this
        // song?", a set of three gives "Delete 3 songs?".
        val count = pendingDeleteIds.value.size
        // Tapping outside or Cancel empties only the pending set, so manage mode and the ticks
        // stay as they were.
        AlertDialog(
            onDismissRequest = { pendingDeleteIds.value = emptySet() },
            title = { Text(if (count == 1) "Delete this song?" else "Delete $count songs?") },
            text = { Text("Deleted songs are removed from this device.") },
            confirmButton = {
                TextButton(onClick = SongLibraryConfirmBulkDelete(state, pendingDeleteIds, selectedIds, managing)) {
                    with(SongLibraryBulkDeleteLabel(pendingDeleteIds)) { Content() }
                }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteIds.value = emptySet() }) { Text("Cancel") } }
        )
    }
}

/** One saved song: opens it, or in manage mode selects it; its delete asks for confirmation. */
@Composable
internal fun SavedSongRow(
    song: SongSummary,
    managing: Boolean,
    selected: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // In manage mode a tap anywhere on the row toggles its selection; otherwise it opens the song.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
            .clickable(onClick = if (managing) onToggle else onOpen)
            .padding(horizontal = 11.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox ignores the new checked value and calls onToggle, so the selected parameter
        // stays the single source of truth.
        if (managing) Checkbox(selected, onCheckedChange = { onToggle() })
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(song.title, fontWeight = FontWeight.Medium, maxLines = 1)
            // The subtitle comes from the first variation only, and a song with no variations
            // shows just its title; with 3 variations the line ends in " · 3 variations", with 1
            // nothing is added.
            song.variations.firstOrNull()?.let { variation ->
                Text(
                    musicText("${variation.settings.harpKey} harp · ${ordinal(variation.settings.position)} position") +
                        if (song.variations.size > 1) " · ${song.variations.size} variations" else "",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The per-row delete icon is hidden in manage mode, where deleting goes through the
        // selection instead.
        if (!managing) {
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete ${song.title}") }
        }
    }
}
