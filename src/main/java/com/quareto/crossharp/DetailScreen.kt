package com.quareto.crossharp

/**
 * Screens opened over the selected tab, each with its header title; None shows the tab itself.
 */
enum class DetailScreen(val title: String) {
    None(""),
    SongDetail("Song"),
    CustomHarpDetail("Custom Harp"),
    TheSessionSearch("The Session"),
    TheSessionTune("Tune Settings"),
    TheSessionPreview("Preview"),
    HarpChooser("Choose Harp"),
    HarpFinder("Harp Finder"),
}

/**
 * The app's main screens: the word under the tab icon, the header title and the icon drawn black
 * when selected and gray otherwise.
 */
enum class AppTab(val label: String, val title: String, val selectedIcon: Int, val icon: Int) {
    Harp("Harp", "Harmonica", R.drawable.music_note_house_black, R.drawable.music_note_house_gray),
    Tuner("Tuner", "Tune Your Harp", R.drawable.waveform_badge_microphone_black, R.drawable.waveform_badge_microphone_gray),
    Harps("Harps", "My Harmonicas", R.drawable.square_grid_3x2_black, R.drawable.square_grid_3x2_gray),
    Songs("Songs", "Song Library", R.drawable.music_note_list_black, R.drawable.music_note_list_gray),
}
