/*
 * Builds the onboarding screens in Compose: a three-slide intro with an animated pager logo, a
 * look chooser that lists every look as a live preview tile, and a QR image of a handle's invite
 * link. IntroScreen drives everything from one PagerState. The current page decides whether
 * PagerPowerOn plays, which dot is wide, and whether the big button advances or finishes.
 * LookChooserScreen keeps no state of its own: the caller passes the selected id and supporter
 * flag and receives taps through onPick, so the highlight moves only when the caller passes a new
 * selected value.
 */
package app.syretec.pip.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.syretec.pip.ui.components.Chip
import app.syretec.pip.ui.theme.Look
import app.syretec.pip.ui.theme.LookId
import app.syretec.pip.ui.theme.Looks
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground
import kotlinx.coroutines.launch

// MARK: - Onboarding

private val slides = listOf(
    Slide(
        "Messages only you and your people can read.",
        "Everything is end-to-end encrypted on your phone. Our servers only " +
            "ever see scrambled data, and delete it the moment it's delivered.",
    ),
    Slide(
        "No phone number. No contacts upload.",
        "Pick an @handle. Share it, or a QR code. Nobody can look you up unless you want them to.",
    ),
    Slide(
        "Your pager, your look.",
        "Five looks, each with light and dark. Swap any time. The pager is free; the rest come with a one-time tip.",
    ),
)

/** A pager that "powers on" while the first slide is showing. */
@Composable
fun PagerPowerOn(size: Dp = 120.dp, play: Boolean = true) {
    val p = PipTheme.colors
    // The three animatables are remembered, so they keep their values across recompositions. They
    // start at 0 so the first frame shows a dark pager: led drives the accent dot's alpha, and line1
    // and line2 drive how far each readout bar is drawn.
    val led = remember { Animatable(0f) }
    val line1 = remember { Animatable(0f) }
    val line2 = remember { Animatable(0f) }

    // In inspection mode, or when not playing, show the lit pager with no boot animation.
    val still = LocalInspectionMode.current || !play
    // Keyed on play, so the effect restarts whenever play flips and the old coroutine is
    // cancelled. Flipping play to false stops a running boot and snaps everything lit. Flipping it
    // back to true replays the boot from zero.
    LaunchedEffect(play) {
        if (still) {
            led.snapTo(1f); line1.snapTo(1f); line2.snapTo(1f)
        } else {
            // Flash, dim, bright, then bring up the two readout lines.
            led.snapTo(0f); line1.snapTo(0f); line2.snapTo(0f)
            // Each animateTo suspends until it finishes, so the steps run strictly in order. The
            // LED sequence takes 400 ms, line1 ends at 620 ms and line2 ends at 880 ms.
            led.animateTo(1f, tween(120))
            led.animateTo(0.2f, tween(120))
            led.animateTo(1f, tween(160))
            line1.animateTo(1f, tween(220))
            line2.animateTo(1f, tween(260))
        }
    }

    // Every measure scales with size. At the default 120.dp the corner is 26.4.dp and the inner
    // screen is 79.2 by 50.4.dp.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.22f))
            .background(p.top),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .size(width = size * 0.66f, height = size * 0.42f)
                .clip(RoundedCornerShape(size * 0.05f))
                .background(p.bg)
                .padding(size * 0.06f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // scaleX with a transform origin on the left edge makes the bar grow rightward.
                // Its layout width stays fixed at 30%, so the LED beside it never shifts while the
                // bar animates.
                Spacer(
                    Modifier
                        .width(size * 0.30f)
                        .height(size * 0.06f)
                        .graphicsLayer { scaleX = line1.value; transformOrigin = TransformOrigin(0f, 0.5f) }
                        .background(p.fg),
                )
                Spacer(Modifier.weight(1f))
                // led.value is read during composition, so this box recomposes on every animation
                // frame. During the dim step it is drawn at alpha 0.2.
                Box(
                    Modifier
                        .size(size * 0.08f)
                        .clip(CircleShape)
                        .background(p.accent.copy(alpha = led.value)),
                )
            }
            Spacer(Modifier.height(size * 0.06f))
            // The second readout line is wider (48%) and uses the same left-anchored scaling,
            // driven by line2.
            Spacer(
                Modifier
                    .width(size * 0.48f)
                    .height(size * 0.06f)
                    .graphicsLayer { scaleX = line2.value; transformOrigin = TransformOrigin(0f, 0.5f) }
                    .background(p.fg),
            )
        }
    }
}

@Composable
fun IntroScreen(onDone: () -> Unit) {
    val p = PipTheme.colors
    // The page count lambda reads slides.size, so adding a slide also adds a page, a dot, and
    // shifts which page counts as last.
    val pager = rememberPagerState(initialPage = 0) { slides.size }
    val scope = rememberCoroutineScope()

    Column(
        Modifier
            .fillMaxSize()
            .lookBackground()
            .systemBarsPadding()
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Weights 0.6 and 1.4 split the height left after the fixed-size children, so the pager
        // gets 70% of that space and the gap above it gets 30%.
        Spacer(Modifier.weight(0.6f))
        // play is true only on the first page. Swiping away snaps the logo lit, and swiping back
        // to page 0 replays the boot.
        PagerPowerOn(play = pager.currentPage == 0)
        Spacer(Modifier.height(28.dp))
        // page indexes straight into slides; the pager's page count matches slides.size, so the
        // index stays in range.
        HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth().weight(1.4f)) { page ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    slides[page].title,
                    color = p.fg,
                    textAlign = TextAlign.Center,
                    style = PipType.headline,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    slides[page].body,
                    color = p.muted,
                    textAlign = TextAlign.Center,
                    style = PipType.body,
                )
            }
        }
        // Page dots
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(bottom = 20.dp)) {
            // The current page's dot is drawn 18.dp wide in the accent color; the others are 8.dp
            // in the chip color.
            repeat(slides.size) { i ->
                Box(
                    Modifier
                        .size(if (i == pager.currentPage) 18.dp else 8.dp, 8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (i == pager.currentPage) p.accent else p.chip),
                )
            }
        }
        // Both the label and the action compare currentPage with lastIndex (2 for three slides).
        // On pages 0 and 1 the click starts animateScrollToPage(current + 1) in the remembered
        // scope, because onClick cannot suspend. On page 2 it calls onDone.
        BigButton(
            if (pager.currentPage == slides.lastIndex) "Get started" else "Next",
            onClick = {
                if (pager.currentPage == slides.lastIndex) onDone()
                else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
            },
        )
        // Skip calls the same onDone as the final button, from any page.
        Text(
            "Skip",
            color = p.muted,
            modifier = Modifier
                .padding(top = 10.dp)
                .clickable(onClick = onDone),
            style = PipType.small,
        )
    }
}

// MARK: - Look chooser

@Composable
fun LookChooserScreen(
    selected: LookId,
    supporter: Boolean,
    onPick: (LookId) -> Unit,
    onDone: () -> Unit,
) {
    val p = PipTheme.colors
    val s = PipTheme.style
    Column(
        Modifier
            .fillMaxSize()
            .lookBackground()
            .systemBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        // Whether the title is in capitals follows the active style, so it changes as soon as the
        // user picks a look whose style sets uppercaseTitles.
        Text(
            if (s.uppercaseTitles) "PICK YOUR LOOK" else "Pick your look",
            color = p.fg,
            style = PipType.headline,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "The whole app repaints as you tap. Change it any time in Settings.",
            color = p.muted,
            style = PipType.body,
        )
        Spacer(Modifier.height(18.dp))
        // Tiles appear in the order of Looks.all, one per look, with 8.dp between them.
        Looks.all.forEach { look ->
            val locked = !look.free && !supporter
            val isSelected = look.id == selected
            LookTile(look, selected = isSelected, locked = locked) { onPick(look.id) }
            Spacer(Modifier.height(8.dp))
        }
        // The weighted spacer takes the leftover height, which pins the button to the bottom of
        // the screen.
        Spacer(Modifier.weight(1f))
        BigButton("Looks good", onClick = onDone)
    }
}

/** One tile in the look picker: a live mini-preview + name/tagline. */
@Composable
fun LookTile(look: Look, selected: Boolean, locked: Boolean, onClick: () -> Unit) {
    // Preview rendered in its own look, but matching the current brightness so the
    // preview agrees with the app behind the chooser.
    val active = PipTheme.colors
    // The preview uses the tile's own look but takes brightness from the active theme. A light app
    // therefore shows every tile in its light variant.
    val p = look.colors(active.isDark)
    val s = look.style
    // The outer corner radius comes from the active style, not the tile's look, so all tiles share
    // one outline shape.
    val shape = RoundedCornerShape(PipTheme.style.cornerLarge)
    // A selected tile gets a 3.dp border in the active accent. Other tiles get a 1.dp border in
    // their own look's line color.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(p.bg)
            .border(if (selected) 3.dp else 1.dp, if (selected) active.accent else p.line, shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mini chat bubbles, styled by this look's bubble radius, tail and border.
        PipTheme(look = look, dark = active.isDark) {
            Column(Modifier.width(96.dp), verticalArrangement = Arrangement.Top) {
                // RoundedCornerShape takes corners in the order top-start, top-end, bottom-end,
                // bottom-start. Putting bubbleTail last gives the incoming bubble its tail at the
                // lower start corner.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(
                            RoundedCornerShape(
                                s.bubbleRadius,
                                s.bubbleRadius,
                                s.bubbleRadius,
                                s.bubbleTail,
                            ),
                        )
                        .background(if (s.bubbleFillThem) p.bubbleThem else p.bg)
                        .border(s.bubbleBorder, p.line)
                        .padding(6.dp),
                ) { Text("hey", color = p.bubbleThemFg, style = PipType.small) }
                Spacer(Modifier.height(4.dp))
                // The outgoing bubble aligns to the end and puts bubbleTail third, at the
                // bottom-end corner, mirroring the incoming bubble.
                Box(
                    Modifier
                        .align(Alignment.End)
                        .clip(
                            RoundedCornerShape(
                                s.bubbleRadius,
                                s.bubbleRadius,
                                s.bubbleTail,
                                s.bubbleRadius,
                            ),
                        )
                        .background(p.bubbleMe)
                        .padding(6.dp),
                ) { Text("hi!", color = p.bubbleMeFg, style = PipType.small) }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (s.uppercaseTitles) look.name.uppercase() else look.name,
                        color = p.fg,
                        style = PipType.title,
                    )
                    Spacer(Modifier.width(8.dp))
                    // A locked look shows "Supporter" and an unlocked free look shows "Free". An
                    // unlocked paid look, for a supporter, shows no chip.
                    if (locked) Chip("Supporter") else if (look.free) Chip("Free")
                }
                Text(look.tagline, color = p.muted, style = PipType.small)
            }
        }
    }
}

// MARK: - QR

/** A QR code for your invite link. */
@Composable
fun HandleQr(handle: String, size: Dp = 96.dp) {
    val p = PipTheme.colors
    // Handles shorter than three characters draw nothing at all, not even an empty box of the
    // given size.
    if (handle.length < 3) return
    val fg = p.fg
    val bg = p.bg
    // The bitmap is rebuilt only when the handle or either color changes, for example on a
    // light/dark switch. Otherwise the cached 256-pixel image is reused on each recomposition.
    val bmp = remember(handle, fg, bg) {
        qrBitmap(inviteLink(handle), size = 256, dark = fg.toArgb(), light = bg.toArgb())
    }
    // The fixed 256-pixel bitmap is scaled to fit the requested size, 96.dp by default, and
    // clipped to 8.dp corners.
    Image(
        bitmap = bmp.asImageBitmap(),
        contentDescription = "Your code",
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(8.dp)),
    )
}
