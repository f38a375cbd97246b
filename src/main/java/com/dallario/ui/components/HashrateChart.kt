/*
 * Draws a pool's hashrate history as a line on a fixed-height canvas, headed by the newest
 * non-null value. When every value is null or the list is empty, it shows a placeholder instead.
 * Points are placed by time across the width and by value against the largest value up the height.
 */
package com.dallario.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dallario.data.Format
import com.dallario.ui.theme.Theme

/** Hashrate line over time; a null value breaks the line. The newest value is labelled. */
@Composable
fun HashrateChart(points: List<ChartPoint>, algorithm: String?) {
    val t = Theme.colors
    Panel {
        val newest = points.lastOrNull { it.value != null }
        if (newest == null) {
            Label("No hashrate history yet.", muted = true)
            return@Panel
        }
        Label("Latest ${Format.hashrate(newest.value, algorithm)}", weight = FontWeight.Bold)
        Canvas(Modifier.fillMaxWidth().height(140.dp)) {
            // This is the y-axis scale. Nulls count as zero, and the small floor stops an all-zero
            // series from dividing by zero.
            val top = points.maxOf { it.value ?: 0.0 }.coerceAtLeast(1e-9)
            val start = points.first().created
            // The x-axis time span is at least one, so a single point or equal timestamps don't
            // divide by zero. Created values 0, 100 and 200 give a span of 200, which puts the
            // middle point at half the width.
            val span = (points.last().created - start).coerceAtLeast(1L).toFloat()
            val path = Path()
            var drawing = false
            points.forEach { p ->
                val v = p.value
                if (v == null) {
                    drawing = false
                    return@forEach
                }
                val x = size.width * (p.created - start) / span
                // Screen y grows downward, so the largest value lands on the top edge and zero on
                // the bottom.
                val y = size.height * (1f - (v / top).toFloat())
                // A null sets drawing to false, so the next point starts a new segment with moveTo
                // instead of joining across the gap.
                if (drawing) path.lineTo(x, y) else path.moveTo(x, y)
                drawing = true
            }
            drawPath(path, t.primary, style = Stroke(width = 2.dp.toPx()))
        }
    }
}
