package com.quareto.crossharp

object TheSessionSource {
    const val homeUrl = "https://thesession.org"
    const val licenseUrl = "https://github.com/adactio/TheSession-data/blob/main/LICENSE.md"

    /**
     * The setting id goes only in the fragment, so every setting of a tune links to one page.
     */
    fun settingUrl(tuneId: Int, settingId: Int): String =
        "$homeUrl/tunes/$tuneId#setting$settingId"
}
