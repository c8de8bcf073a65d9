/*
 * Draws a tuning-fork icon in the accent colour: two tines, a U-shaped arc joining them, and a
 * handle below. Every coordinate is a fraction of the canvas width or height, so the shape
 * stretches with the canvas.
 */
package com.quareto.crossharp

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal object TuningForkIconCanvas : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // 2.6 dp converted with the scope's density, so line thickness stays fixed while the
        // geometry scales.
        val stroke = with(canvas) { 2.6f.dp.toPx() }
        val centerX = canvas.size.width / 2f
        // Tines sit at 31% and 69% of the width, matching the arc's left edge and its edge at 0.31
        // + 0.38.
        canvas.drawLine(
            color = accent,
            start = Offset(canvas.size.width * 0.31f, canvas.size.height * 0.08f),
            end = Offset(canvas.size.width * 0.31f, canvas.size.height * 0.43f),
            strokeWidth = stroke
        )
        canvas.drawLine(
            color = accent,
            start = Offset(canvas.size.width * 0.69f, canvas.size.height * 0.08f),
            end = Offset(canvas.size.width * 0.69f, canvas.size.height * 0.43f),
            strokeWidth = stroke
        )
        // Angles run clockwise from 3 o'clock, so 0 to 180 degrees draws the oval's lower half.
        // Its ends lie at 0.24 + 0.40 / 2 = 0.44 of the height, just below the tines, and its
        // bottom at 0.64.
        canvas.drawArc(
            color = accent,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(canvas.size.width * 0.31f, canvas.size.height * 0.24f),
            size = Size(canvas.size.width * 0.38f, canvas.size.height * 0.40f),
            style = Stroke(width = stroke)
        )
        // Handle starts at the arc's lowest point, 0.64, and runs down the centre.
        canvas.drawLine(
            color = accent,
            start = Offset(centerX, canvas.size.height * 0.64f),
            end = Offset(centerX, canvas.size.height * 0.95f),
            strokeWidth = stroke
        )
    }
}
