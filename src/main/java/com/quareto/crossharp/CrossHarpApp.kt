/*
 * Builds the app shell around one remembered CrossHarpState, restored from storage when first
 * composed. CrossHarpApp wires the side effects: a lifecycle observer that feeds appInForeground,
 * and three snapshotFlow collectors that hand changed state to savers. It also runs effects that
 * start the microphone input and hand it to disposal objects. The header, content and tab bar are
 * remembered slot objects invoked inside a Scaffold. Navigation runs through state alone.
 * AppHeader, BottomTabs and AppContent read detailScreen and selectedTab, the back control and
 * system back call goBack, and tab clicks call selectTab, which closes any detail screen.
 */
package com.quareto.crossharp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * The app's frame: header, the selected screen and the bottom tabs around one remembered state,
 * restored at start and saved on every change.
 */
@Composable
fun CrossHarpApp() {
    val context = LocalContext.current
    // restore runs inside remember, so storage is read only when CrossHarpApp first enters
    // composition, not on recomposition.
    val state = remember { CrossHarpState().apply { restore(context) } }
    val importUi = remember { SeydelImportUiState() }
    // Starts false, so the tuner effect below cannot start audio until this is set true.
    val appInForeground = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = AppForegroundObserver(appInForeground)
        lifecycleOwner.lifecycle.addObserver(observer)
        AppObserverDisposable(lifecycleOwner, observer)
    }
    // snapshotFlow emits the provider's first value and then each value unequal to the last. The
    // restored settings are handed to the saver once at start, then again on every change.
    LaunchedEffect(state) { snapshotFlow(PreferenceSnapshotProvider(state)).collect(PreferenceSaver(context)) }
    LaunchedEffect(state) { snapshotFlow(OwnedHarpsProvider(state)).collect(OwnedHarpsSaver(context)) }
    LaunchedEffect(state) { snapshotFlow(SongsProvider(state)).collect(SongLibrarySaver(context)) }
    // One input object for the composition's lifetime, bound to this state.
    val audioInput = remember { AndroidAudioInput(context, state) }
    // A new A4 or harp restarts listening, so the tracker is configured for them.
    DisposableEffect(state.tunerEnabled, appInForeground.value, state.a4Frequency, state.harmonica) {
        if (state.tunerEnabled && appInForeground.value) audioInput.start()
        AudioInputStopDisposable(audioInput)
    }
    // Keyed on audioInput, which never changes, so this disposal runs only when CrossHarpApp
    // leaves composition.
    DisposableEffect(audioInput) { AudioInputCloseDisposable(audioInput) }
    val toggleMicrophone = rememberMicrophoneToggle(state)
    // Enabled only while a detail screen is open. On a tab screen, system back keeps its default
    // handling.
    BackHandler(enabled = state.detailScreen != DetailScreen.None) { state.goBack() }

    // Remembered per state, so the Scaffold receives the same slot objects across recompositions.
    val header = remember(state) { AppHeaderSlot(state) }
    val content = remember(state, toggleMicrophone, importUi) { AppContentSlot(state, toggleMicrophone, importUi) }
    val tabs = remember(state) { BottomTabsSlot(state) }
    MaterialTheme {
        // The Scaffold's padding is passed on so content clears the header and the tab bar.
        Scaffold(topBar = { header() }, bottomBar = { tabs() }) { padding -> content(padding) }
        // Placed outside the Scaffold, in the same theme, so the dialog is composed beside the
        // frame.
        SeydelImportDialog(state, importUi)
    }
}

/**
 * The screen's title and, on a detail screen, a back control to where the user came from; a score
 * screen also offers printing or sharing its PDF.
 */
@Composable
fun AppHeader(state: CrossHarpState) {
    val detail = state.detailScreen
    val title = when (detail) {
        DetailScreen.None -> state.selectedTab.title
        // Song screens use the active song's title, and fall back to the screen's own title when
        // no song resolves.
        DetailScreen.SongDetail, DetailScreen.TheSessionPreview -> state.activeSong()?.title ?: detail.title
        DetailScreen.TheSessionTune -> state.selectedSessionTune?.name ?: detail.title
        else -> detail.title
    }
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (detail != DetailScreen.None) {
                // Both this button and system back go through goBack, so they return to the same
                // place.
                IconButton(onClick = state::goBack) {
                    Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = "Back")
                }
            } else {
                Spacer(Modifier.width(12.dp))
            }
            Text(musicText(title), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (detail == DetailScreen.SongDetail || detail == DetailScreen.TheSessionPreview) {
                // The context is read only on the two score screens, which are the only ones
                // offering the share action.
                val context = LocalContext.current
                IconButton(onClick = { shareActiveScorePdf(context, state) }) {
                    Icon(painterResource(R.drawable.ic_share), contentDescription = "Print or share score")
                }
            }
        }
    }
}

/** One tab per main screen: its icon (black when selected, gray otherwise) over its word. */
@Composable
fun BottomTabs(state: CrossHarpState) {
    Column {
        HorizontalDivider(thickness = 0.5.dp, color = lineGray)
        Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(vertical = 6.dp)) {
            // Tabs appear in the declaration order of AppTab, each taking an equal share of the
            // width.
            for (tab in AppTab.entries) {
                val selected = tab == state.selectedTab
                Column(
                    Modifier.weight(1f).clickable { state.selectTab(tab) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Color.Unspecified keeps the drawable's own colors. Selection is shown by
                    // swapping drawables, not by tinting.
                    Icon(painterResource(if (selected) tab.selectedIcon else tab.icon), contentDescription = null, Modifier.size(24.dp), tint = Color.Unspecified)
                    Text(tab.label, color = if (selected) Color.Black else Color.Gray, fontSize = 10.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}

/** The open detail screen, else the selected tab's screen. */
@Composable
fun AppContent(state: CrossHarpState, toggleMicrophone: () -> Unit, onShowIdEntry: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier) {
        // Both whens branch over every tab and every detail screen, so a new entry in either enum
        // needs a branch here.
        when (state.detailScreen) {
            DetailScreen.None -> when (state.selectedTab) {
                AppTab.Harp -> ConfigurationScreen(state, toggleMicrophone)
                AppTab.Tuner -> TunerScreen(state, toggleMicrophone)
                AppTab.Harps -> HarpInventoryScreen(state, onShowIdEntry)
                AppTab.Songs -> SongLibraryScreen(state)
            }
            DetailScreen.SongDetail -> RecognizedSongDetailScreen(state)
            DetailScreen.CustomHarpDetail -> CustomHarpDetailScreen(state)
            DetailScreen.TheSessionSearch -> TheSessionSearchScreen(state)
            DetailScreen.TheSessionTune -> TheSessionTuneScreen(state)
            DetailScreen.TheSessionPreview -> TheSessionPreviewScreen(state)
            DetailScreen.HarpChooser -> HarpChooserScreen(state)
            DetailScreen.HarpFinder -> HarpFinderScreen(state)
        }
    }
}
