/*
 * Supplies Compose motion and haptic helpers: press scaling, per-texture message entrances, a
 * blinking LED opacity and a one-shot bounce. Transforms go through graphicsLayer, so layout sizes
 * never change. The entrance reads PipTheme.look for both its curve and its transform. The
 * entrance and the LED skip animating in inspection mode, so previews show a settled state.
 */
package app.syretec.pip.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.Texture

/**
 * Defaults to true; a provider higher in the tree can set false, and rememberHaptics passes it on
 * as Haptics' on value.
 */
val LocalHaptics = staticCompositionLocalOf { true }

@Composable
fun rememberHaptics(): Haptics {
    val enabled = LocalHaptics.current
    val view = LocalView.current
    val hapticFeedback = LocalHapticFeedback.current
    return remember(enabled, view) {
        Haptics(
            on = enabled,
            view = { type -> view.performHapticFeedback(type) },
            compose = { type -> hapticFeedback.performHapticFeedback(type) },
        )
    }
}

/** Tactile press scale for buttons/rows. */
fun Modifier.pressScale(source: MutableInteractionSource, down: Float = 0.92f): Modifier = composed {
    val pressed by source.collectIsPressedAsState()
    // With the default 0.92, a pressed element shrinks by 8%; the 0.6-damped spring overshoots
    // slightly on release.
    val scale by animateFloatAsState(
        if (pressed) down else 1f,
        spring(dampingRatio = 0.6f, stiffness = Spring.StiffnessMedium),
        label = "press",
    )
    graphicsLayer { scaleX = scale; scaleY = scale }
}

/**
 * Per-texture message entrance. Implemented as a graphics-layer transform,
 * so it never changes the item's layout height.
 */
@Composable
fun Modifier.bubbleEntrance(key: String, mine: Boolean, animate: Boolean): Modifier {
    if (!animate || LocalInspectionMode.current) return this
    val look = PipTheme.look
    // Keyed on key, so a new message id gets a fresh Animatable and a replayed effect, while
    // recompositions with the same key keep progress.
    val progress = remember(key) { Animatable(0f) }
    LaunchedEffect(key) {
        progress.snapTo(0f)
        // Only NONE and PAPER have their own curves; every other texture uses a low-bouncy spring
        // that can overshoot past 1.
        when (look.style.texture) {
            Texture.NONE -> progress.animateTo(1f, spring(0.45f, Spring.StiffnessMedium))
            Texture.PAPER -> progress.animateTo(1f, tween(260))
            else -> progress.animateTo(1f, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
        }
    }
    val p = progress.value
    return graphicsLayer {
        // Spring overshoot can push p above 1, so alpha is clamped, but the transforms below
        // briefly pass their resting values.
        alpha = p.coerceIn(0f, 1f)
        when (look.style.texture) {
            Texture.AURORA -> { scaleX = 0.96f + 0.04f * p; scaleY = 0.96f + 0.04f * p }
            Texture.SCANLINES -> translationY = (1f - p) * 24f
            // Slides in from the bubble's own side: at p = 0.5, a mine bubble is 30 px right and
            // another's is 30 px left.
            Texture.HALFTONE -> translationX = (1f - p) * (if (mine) 60f else -60f)
            Texture.PAPER -> {
                // Starts 18% oversized and tilted 2 degrees, then settles to scale 1 with no
                // rotation at p = 1.
                val s = 1.18f - 0.18f * p
                scaleX = s; scaleY = s
                rotationZ = (1f - p) * (if (mine) 2f else -2f)
            }
            Texture.NONE -> { scaleX = 0.6f + 0.4f * p; scaleY = 0.6f + 0.4f * p }
        }
    }
}

/** LED pulse (opacity keyframes 1 0.15 1). */
@Composable
fun ledAlpha(blink: Boolean): Float {
    if (!blink) return 0.35f
    if (LocalInspectionMode.current) return 1f
    val transition = rememberInfiniteTransition(label = "led")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // Dips from 1 to 0.15 by 600 ms, is back to 1 by 1000 ms, then holds full for the
                // last 600 ms.
                durationMillis = 1600
                1f at 0
                0.15f at 600
                1f at 1000
            },
        ),
        label = "ledBlink",
    )
    return alpha
}

/** Spring bounce: the current scale and a suspend trigger that plays it. */
@Composable
fun rememberBounce(): Pair<Float, suspend () -> Unit> {
    val scale = remember { Animatable(1f) }
    val trigger: suspend () -> Unit = remember(scale) {
        {
            // Snapping first restarts from rest even if a bounce is mid-flight: the scale grows to
            // 1.5 in 90 ms, then wobbles back.
            scale.snapTo(1f)
            scale.animateTo(1.5f, tween(90))
            scale.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = Spring.StiffnessMedium))
        }
    }
    // Reading scale.value here recomposes callers on every frame; call trigger from a coroutine.
    return scale.value to trigger
}
