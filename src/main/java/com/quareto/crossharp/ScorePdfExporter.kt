/*
 * Builds a PDF of the active song's recognized score and offers it through a print-or-share
 * chooser. shareActiveScorePdf resolves the song, the variation and the decoded score, then calls
 * exportScorePdf. That function chooses the page size, key shift and harmonica, and splits the
 * score's systems across pages. It draws each system through one reused CanvasDrawScope onto the
 * PdfDocument page canvas, adds header and footer text with drawCenteredText, and writes the file
 * under the cache directory so FileProvider can share it.
 */
package com.quareto.crossharp

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Reports every failure with a Toast instead of throwing. A missing song, variation or decodable
 * score is caught before any work starts, and any exception during export or launch is caught by
 * runCatching.
 */
internal fun shareActiveScorePdf(context: Context, state: CrossHarpState) {
    val song = state.activeSong()
    // Uses the selected variation if its id matches, and otherwise the song's first variation.
    val variation = song?.variations?.firstOrNull { it.id == state.selectedVariationId }
        ?: song?.variations?.firstOrNull()
    // JSON that is absent or fails to decode gives null, which then goes to the "not available"
    // path.
    val recognizedScore = variation?.recognitionJson?.let {
        runCatching { RecognizedScore.decode(it) }.getOrNull()
    }

    if (song == null || variation == null || recognizedScore == null) {
        Toast.makeText(context, "This score is not available to print.", Toast.LENGTH_SHORT).show()
        return
    }

    runCatching {
        val file = exportScorePdf(context, state, song.title, variation, recognizedScore)
        // getUriForFile throws when no provider declared with this authority covers the file's
        // directory, and onFailure then reports it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, song.title)
            // Lets the app chosen from the chooser read the content URI without file access of its
            // own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Print or share score"))
    }.onFailure {
        Toast.makeText(context, "The score PDF could not be created.", Toast.LENGTH_LONG).show()
    }
}

private fun exportScorePdf(
    context: Context,
    state: CrossHarpState,
    songTitle: String,
    variation: SongVariation,
    score: RecognizedScore,
): File {
    // Page sizes in PDF points (1/72 inch).
    val pageWidth: Int
    // Values are in points, at 72 per inch: 612×792 is 8.5×11 in and 648×864 is 9×12 in.
    val pageHeight: Int
    when (state.sheetMusicPageSize) {
        SheetMusicPageSize.USLetter -> { pageWidth = 612; pageHeight = 792 }
        SheetMusicPageSize.A4 -> { pageWidth = 595; pageHeight = 842 }
        SheetMusicPageSize.Music9x12 -> { pageWidth = 648; pageHeight = 864 }
    }

    // Falls back to the key implied by the score's key-signature fifths when the variation stores
    // no tune key.
    val sourceKey = variation.tuneKey ?: keyForFifths(score.keySignature.fifths)
    val keyShift = semitoneShift(sourceKey, variation.targetKey)
    val harmonicaOverride = variation.settings.customConfigurationId
        ?.let { id -> state.customHarps.firstOrNull { it.id == id } }
        ?.let { loadCustomHarmonica(it) }
    // A custom harp is used when one is configured and found. Otherwise, a built-in one that fails
    // to load leaves playableHarp null, and drawing continues with that.
    val playableHarp = harmonicaOverride ?: runCatching {
        loadHarmonica(variation.settings.harpKey, variation.settings.tuning)
    }.getOrNull()

    val systems = RecognizedScoreLayout.makeSystems(score)
    // The first page holds fewer systems because of the title block.
    val firstPageSystems = 6
    val systemsPerPage = 7
    // With 15 systems the pages hold 6, 7 and 2. The filter removes the empty first page when
    // there are no systems, which leaves zero pages.
    val pages = buildList {
        add(systems.take(firstPageSystems))
        systems.drop(firstPageSystems).chunked(systemsPerPage).forEach { add(it) }
    }.filter { it.isNotEmpty() }
    val musicFont = Typeface.createFromAsset(context.assets, "fonts/Bravura.otf")
    val document = PdfDocument()
    val drawScope = CanvasDrawScope()

    pages.forEachIndexed { pageIndex, pageSystems ->
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageIndex + 1).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(android.graphics.Color.WHITE)

        val margin = 28f
        val contentWidth = pageWidth - margin * 2
        val systemHeight = 88f
        val systemGap = 6f
        // The first page starts below the title lines (baselines 27–69). Systems are 94 pt apart,
        // so six systems from y=76 end at 634 on page one.
        val firstY = if (pageIndex == 0) 76f else 22f
        if (pageIndex == 0) {
            drawCenteredText(canvas, songTitle, pageWidth / 2f, 27f, 16f, bold = true, color = 0xFF111111.toInt())
            variation.sourceUrl?.takeIf { it.contains("thesession.org") }?.let {
                drawCenteredText(
                    canvas,
                    variation.attribution ?: "The Session",
                    pageWidth / 2f, 43f, 7.5f, false, android.graphics.Color.DKGRAY,
                )
            }
            drawCenteredText(
                canvas,
                "${variation.settings.tuning} · ${variation.settings.harpKey} Harmonica",
                pageWidth / 2f, 57f, 8f, bold = true, color = 0xFFD4520B.toInt(),
            )
            drawCenteredText(
                canvas,
                "${score.measures.size} bars · ${score.notes.size} notes",
                pageWidth / 2f, 69f, 7f, bold = false, color = android.graphics.Color.DKGRAY,
            )
        }

        // The last argument before the font is true only for the first system on the first page.
        pageSystems.forEachIndexed { systemIndex, system ->
            val top = firstY + systemIndex * (systemHeight + systemGap)
            canvas.save()
            // Moving the origin to the margin and the system top lets drawScoreSystem draw in
            // local coordinates of contentWidth×88, for example 556×88 on US Letter.
            canvas.translate(margin, top)
            // PDF pages use 72 user units per inch. Draw-scope density 1 avoids Compose's display-density scaling.
            val pdfDensity = Density(1f, 1f)
            // Wraps the same native page canvas. Each save is paired with a restore, so the
            // translation does not carry over to the next system.
            val composeCanvas = androidx.compose.ui.graphics.Canvas(canvas)
            // draw() sets the shared scope's density, direction, canvas and size for this system and
            // restores the previous ones after drawing.
            composeCanvas.save()
            drawScope.draw(pdfDensity, LayoutDirection.Ltr, composeCanvas, Size(contentWidth, systemHeight)) {
            drawScoreSystem(
                this,
                score,
                system,
                variation,
                playableHarp,
                keyShift,
                null,
                pageIndex == 0 && systemIndex == 0,
                musicFont,
            )
            }
            composeCanvas.restore()
            canvas.restore()
        }

        // Stays empty when there is no source URL, and then the blank check skips that line. Page
        // numbers are always drawn, for example "2 / 3".
        val footer = buildList {
            variation.sourceUrl?.let { add("Source: $it") }
            variation.sourceUrl?.takeIf { it.contains("thesession.org") }?.let {
                add("Data license: https://data-license.example/TheSession-data/LICENSE.md")
            }
        }.joinToString(" · ")
        if (footer.isNotBlank()) drawCenteredText(canvas, footer, pageWidth / 2f, pageHeight - 19f, 5.5f, false, android.graphics.Color.DKGRAY)
        drawCenteredText(canvas, "${pageIndex + 1} / ${pages.size}", pageWidth / 2f, pageHeight - 8f, 6f, false, android.graphics.Color.GRAY)
        document.finishPage(page)
    }

    val directory = File(context.cacheDir, "score-exports").apply { mkdirs() }
    // Characters outside letters, digits, dot, underscore, space and hyphen become "_", so
    // "Jig/Reel?" becomes "Jig_Reel_". The same title overwrites the earlier export.
    val safeName = songTitle.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifBlank { "Cross Harp Score" }
    val outputFile = File(directory, "$safeName.pdf")
    FileOutputStream(outputFile).use { document.writeTo(it) }
    document.close()
    return outputFile
}

/**
 * Allocates a fresh Paint on each call. CENTER alignment makes x the midpoint of the text, and
 * baseline is the y of the text baseline.
 */
private fun drawCenteredText(
    canvas: android.graphics.Canvas,
    text: String,
    x: Float,
    baseline: Float,
    size: Float,
    bold: Boolean,
    color: Int,
) {
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        textAlign = android.graphics.Paint.Align.CENTER
        typeface = if (bold) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
    }
    canvas.drawText(text, x, baseline, paint)
}
