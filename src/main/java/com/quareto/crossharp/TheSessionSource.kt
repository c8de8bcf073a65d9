package com.quareto.crossharp

object TheSessionSource {
    /** Base address, from the system property `crossharp.thesession.url` (a local stand-in in tests). */
    val homeUrl: String get() = System.getProperty("crossharp.thesession.url", "https://thesession.org")
    const val licenseUrl = "https://github.com/adactio/TheSession-data/blob/main/LICENSE.md"

    /**
     * The setting id goes only in the fragment, so every setting of a tune links to one page.
     */
    fun settingUrl(tuneId: Int, settingId: Int): String =
        "$homeUrl/tunes/$tuneId#setting$settingId"
}
