package app.syretec.pip.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalInspectionMode
import kotlin.math.sin
import kotlin.random.Random

/** Surface finish texture. */
enum class Texture { NONE, PAPER, SCANLINES, HALFTONE, AURORA }

/**
 * Applies the active look's surface texture as a background layer behind the content.
 * Cheap Canvas draws — no bitmaps, no RenderEffect. The fragment list is a deterministic
 * random so it never shifts on recompose.
 *
 * Aurora is the one animated texture: a slow drift of mint / violet / rose blobs.
 * It is skipped in inspection mode to keep @Preview renders stable.
 */
@Composable
fun Modifier.lookBackground(): Modifier {
    val look = PipTheme.look
    val colors = PipTheme.colors
    val inspecting = LocalInspectionMode.current
    val animate = !inspecting && look.style.texture == Texture.AURORA

    // Aurora drift phase; inert (0.25f) for every other texture and in previews, which
    // still paints a faint mid-drift wash.
    val phase = if (animate) {
        rememberInfiniteTransition(label = "aurora").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                tween(16000, easing = LinearEasing),
                RepeatMode.Reverse
            ),
            label = "drift"
        ).value
    } else 0.25f

    // Fixed seed 7 gives the same fragment positions on every recomposition and every launch.
    // Positions are 0..1 fractions, so they scale to whatever size the layer is drawn at.
    val fragments = remember {
        val r = Random(7)
        List(2400) { Offset(r.nextFloat(), r.nextFloat()) }
    }

    return this.drawBehind {
        // The background fill goes first so every texture paints over it rather than under it.
        drawRect(colors.bg)
        when (look.style.texture) {
            Texture.NONE -> Unit
            Texture.SCANLINES -> scanlines(colors)
            Texture.PAPER -> paper(colors, fragments)
            Texture.HALFTONE -> halftone(colors)
            Texture.AURORA -> aurora(colors, phase)
        }
    }
}

private fun DrawScope.scanlines(c: LookColors) {
    val gap = 3f * density
    var y = 0f
    val hairline = Color.Black.copy(alpha = 0.06f)
    while (y < size.height) {
        // Each hairline is 1dp tall on a 3dp pitch, which leaves a 2dp clear gap between lines.
        drawRect(hairline, Offset(0f, y), Size(size.width, 1f * density))
        y += gap
    }
}

private fun DrawScope.paper(c: LookColors, fragments: List<Offset>) {
    val tint = c.fg.copy(alpha = if (c.isDark) 0.10f else 0.08f)
    val s = 1.2f * density
    val sz = Size(s, s)
    for (f in fragments) {
        drawRect(tint, Offset(f.x * size.width, f.y * size.height), sz)
    }
}

private fun DrawScope.halftone(c: LookColors) {
    val spacing = 5f * density
    val r = 0.8f * density
    val dot = c.line.copy(alpha = if (c.isDark) 0.18f else 0.13f)
    // Starting half a pitch in (2.5dp) centres each dot in its 5dp cell instead of clipping dots
    // on the top and left edges.
    var y = spacing / 2f
    while (y < size.height) {
        var x = spacing / 2f
        while (x < size.width) {
            drawCircle(dot, radius = r, center = Offset(x, y))
            x += spacing
        }
        y += spacing
    }
}

private fun DrawScope.aurora(c: LookColors, phase: Float) {
    val w = size.width
    val h = size.height
    // Light schemes get stronger blobs than dark ones.
    val boost = if (c.isDark) 1.0f else 1.3f
    // With the light-scheme boost, violet reaches 0.42 × 1.3 ≈ 0.55 alpha, which stays below 1.
    val mint = Color(0xFF7DF3D2).copy(alpha = 0.35f * boost)
    val violet = Color(0xFFA878FF).copy(alpha = 0.42f * boost)
    val rose = Color(0xFFFF78BE).copy(alpha = 0.32f * boost)
    // Shared phase mapped from 0..1 to -1..1 drives every blob's drift.
    val p = (phase - 0.5f) * 2f
    auroraBlob(mint, w * (0.20f + 0.12f * p), h * (0.10f + 0.06f * sin(p * 3f)), w * 0.75f)
    auroraBlob(violet, w * (0.90f - 0.10f * p), h * (0.32f + 0.08f * p), w * 0.70f)
    // At p = -1 the rose centre sits at 1.05h, below the bottom edge, so only its upper part
    // shows.
    auroraBlob(rose, w * (0.50f + 0.08f * sin(p * 2f)), h * (1.00f - 0.05f * p), w * 0.80f)
}

private fun DrawScope.auroraBlob(col: Color, cx: Float, cy: Float, r: Float) {
    // The gradient fades to transparent exactly at radius r, so the circle's edge never shows a
    // hard rim.
    drawCircle(
        brush = Brush.radialGradient(listOf(col, col.copy(alpha = 0f)), Offset(cx, cy), r),
        radius = r,
        center = Offset(cx, cy)
    )
}
