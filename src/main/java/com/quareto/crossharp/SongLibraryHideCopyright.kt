package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class SongLibraryHideCopyright(
    private val showCopyright: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCopyright.value = false
    }
}
