/*
 * Shared Compose pieces draw avatars, count badges, tags, the screen header, its title, the
 * floating action button and rules in whatever look is active. Each one reads PipTheme.style and
 * PipTheme.colors during composition and picks shape, border, shadow and glow from flags such as
 * outlineAll, glass, glow, wobble and misregister. Avatar builds on avatarShape and avatarColors,
 * falls to Mosaic for groups and to initialOf for a letter, and hardShadow supplies the offset
 * copy that several pieces paint behind themselves. Modifier order carries meaning throughout:
 * shadows and halos come before clip so they reach outside the shape, while background and border
 * come after it.
 */
package app.syretec.pip.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.ui.theme.Fonts
import app.syretec.pip.ui.theme.LookId
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.RowStyle
import java.io.File

/** Pick the avatar shape for the active look, from the theme; no corner means a circle. */
@Composable
fun avatarShape(): Shape {
    val r = PipTheme.style.avatarCorner
    if (r == null) return CircleShape
    if (!PipTheme.style.wobble) return RoundedCornerShape(r)
    // With wobble the four corners get uneven multiples of r, so a 10dp corner becomes 6dp
    // top-start, 16dp top-end, 10dp bottom-end and 13dp bottom-start.
    return RoundedCornerShape(
        topStart = r * 0.6f,
        topEnd = r * 1.6f,
        bottomEnd = r,
        bottomStart = r * 1.3f,
    )
}

/**
 * The avatar's (background, foreground) pair: a stable hash of [key] picks one of the
 * active look's eight swatches. An empty key falls back to the theme's avatar colours.
 */
@Composable
fun avatarColors(key: String): Pair<Color, Color> {
    val c = PipTheme.colors
    val look = PipTheme.look
    if (key.isEmpty()) return c.avatar to c.avatarFg
    // A fixed string hash, so an avatar keeps its colours across launches.
    val h = Math.floorMod(key.fold(7) { acc, ch -> acc * 31 + ch.code }, 8)
    // Every list holds exactly eight swatches, matching the modulus of 8 above, so palettes[h]
    // stays in range only while each list keeps eight entries.
    val palettes: List<Pair<Color, Color>> = when (look.id) {
        // Only this look's foreground depends on dark mode: in dark mode the page background
        // colour is used, and in light mode a fixed tint.
        LookId.PIP -> listOf(
            0xFF1A2410,
            0xFF2F4A1E,
            0xFF4C5A36,
            0xFF6B3A2A,
            0xFF3A4A5C,
            0xFF5C4A1E,
            0xFF2A4A44,
            0xFF5A2E3C,
        ).map { Color(it) to if (c.isDark) c.bg else Color(0xFFDFE6C4) }
        LookId.INKWELL -> listOf(
            0xFF1C1A16,
            0xFF5A3A2A,
            0xFF2E4A3A,
            0xFF3A3E5A,
            0xFF6B2C22,
            0xFF4A4A2E,
            0xFF2A4A5A,
            0xFF5A2A4A,
        ).map { Color(it) to Color(0xFFF3ECDC) }
        LookId.BLIP -> listOf(
            0xFFFF5CA8,
            0xFFC9F24A,
            0xFF7AD3FF,
            0xFFFFB84A,
            0xFFB08BFF,
            0xFF5CF2C0,
            0xFFFF7A5C,
            0xFFFFE65C,
        ).map { Color(it) to Color(0xFF111111) }
        LookId.LUMEN -> listOf(
            0xFF2B3566,
            0xFF1F5A52,
            0xFF4A2F6B,
            0xFF6B2F4A,
            0xFF2F4A6B,
            0xFF5A4A1F,
            0xFF1F4A2F,
            0xFF4A1F3A,
        ).map { Color(it) to Color(0xFFF4F6FF) }
        // the three dark swatches take a light foreground, the rest a dark one
        LookId.ZINE -> listOf(
            0xFFFF4FA3,
            0xFF2B48D9,
            0xFFFF8A4F,
            0xFF1FB28A,
            0xFF8A4FFF,
            0xFFFFC94F,
            0xFF4FB3FF,
            0xFFD94F2B,
        ).map { Color(it) to Color(if (it in listOf(0xFF2B48D9, 0xFF8A4FFF, 0xFFD94F2B)) 0xFFF6F1E7 else 0xFF1B1B1B) }
    }
    // h is always 0..7 because floorMod gives a non-negative result even when the Int fold wraps
    // negative. For key "a" the fold is 7*31+97 = 314, and 314 mod 8 = 2, so the third swatch is
    // used.
    return palettes[h]
}

/**
 * The avatar: the look's colours and shape, showing the photo, emoji or initial.
 *
 * A [members] list of 2+ renders the group collage (a grid of up to four member avatars).
 */
@Composable
fun Avatar(
    info: AvatarInfo,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
    members: List<AvatarInfo> = emptyList(),
) {
    val s = PipTheme.style
    val shape = avatarShape()
    val (bg, fg) = avatarColors(info.key)
    // The hard shadow is applied before clip so it falls outside the shape. Border and background
    // come after clip so they follow its outline; the border is 3dp on outlined looks and 1dp on
    // glass ones.
    Box(
        modifier
            .size(size)
            .then(if (s.outlineAll) Modifier.hardShadow(3.dp, shape) else Modifier)
            .clip(shape)
            .then(
                if (s.outlineAll || s.glass) Modifier
                    .border(if (s.outlineAll) 3.dp else 1.dp, PipTheme.colors.line, shape)
                else Modifier,
            )
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // Branch priority: a group collage wins over a photo, a photo over an emoji, and the
        // initial is the last resort. Only the first four members are passed on.
        if (members.size >= 2) {
            Mosaic(members.take(4), size)
        } else if (info.path != null) {
            AsyncImage(
                model = File(info.path),
                contentDescription = info.name,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else if (info.emoji != null) {
            // Glyph size tracks the avatar, so a 44dp avatar gives a 22sp emoji.
            Text(info.emoji, style = PipType.body.copy(fontSize = (size.value * 0.5f).sp))
        } else {
            // With the vt323 display font the initial is scaled by 1.3, so at 44dp it is 17.6sp
            // normally and about 22.9sp with that font.
            val initialScale = if (PipTheme.fonts.display == Fonts.vt323) 1.3f else 1f
            Text(
                initialOf(info.name, info.key),
                color = fg,
                style = PipType.name.copy(fontSize = (size.value * 0.4f * initialScale).sp),
            )
        }
    }
}

/** Initial of a contact: the first letter or digit of the name (or of [key] when the name is blank), else #. */
fun initialOf(name: String, key: String = ""): String {
    // A blank name falls back to key. Skipping ahead to the first letter or digit means a name
    // like "  (ana)" yields "A", and when neither string holds one the result is #.
    val src = name.ifBlank { key }.trim()
    val ch = src.firstOrNull { it.isLetterOrDigit() }
    return ch?.uppercaseChar()?.toString() ?: "#"
}

/**
 * A group avatar collage: up to four members in quadrants (two members split the
 * avatar into two tall halves), each in its own colours, photo, emoji or initial.
 */
@Composable
private fun Mosaic(members: List<AvatarInfo>, size: Dp) {
    // cell is a local composable, so every tile calls avatarColors and initialOf with its own
    // member's key and gets the same colours that member's single avatar would have.
    @Composable
    fun cell(m: AvatarInfo, w: Dp, h: Dp) {
        val (bg, fg) = avatarColors(m.key)
        Box(Modifier.size(w, h).background(bg), contentAlignment = Alignment.Center) {
            if (m.path != null) {
                AsyncImage(
                    model = File(m.path), contentDescription = null,
                    modifier = Modifier.size(w, h), contentScale = ContentScale.Crop,
                )
            } else {
                // Tiles are not clipped themselves; the enclosing Avatar box's clip gives the
                // collage its outline. The text is 0.55 of the tile's shorter side, which is
                // 12.1sp for a 22dp tile.
                Text(m.emoji ?: initialOf(m.name, m.key), color = fg, style = PipType.name.copy(fontSize = (minOf(w, h).value * 0.55f).sp))
            }
        }
    }

    // For a 44dp avatar, half is 22dp. Two members give two 22x44 columns, three give two 22x22
    // tiles above one tile plus a filler, and four fill a 2x2 grid.
    val half = size / 2
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.Top) {
            // The first tile is full height only when there are exactly two members; otherwise it
            // is a quadrant.
            cell(members[0], half, if (members.size == 2) size else half)
            if (members.size > 2) {
                cell(members[1], half, half)
            } else if (members.size == 2) {
                cell(members[1], half, size)
            }
        }
        if (members.size >= 3) {
            Row(verticalAlignment = Alignment.Top) {
                cell(members[2], half, half)
                // With three members, the empty bottom-right quadrant is filled with the chip
                // colour instead of being left blank.
                if (members.size >= 4) cell(members[3], half, half)
                else Box(Modifier.size(half, half).background(PipTheme.colors.chip))
            }
        }
    }
}

/** An avatar for a bare initial; its empty key gives it the theme's avatar colours. */
@Composable
fun Avatar(
    initial: String,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
    color: Color = PipTheme.colors.avatar,
    fg: Color = PipTheme.colors.avatarFg,
) = Avatar(AvatarInfo("", initial), size, modifier)

/**
 * A hard (offset, no blur) drop shadow: a filled copy of the element's own [shape],
 * nudged by ([offset], offset), painted behind it.
 */
fun Modifier.hardShadow(offset: Dp, shape: Shape, color: Color? = null): Modifier = drawBehind {
    // A zero or negative offset draws nothing, so a 0.dp offset turns the shadow off.
    if (offset.value <= 0f) return@drawBehind
    val dx = offset.toPx(); val dy = offset.toPx()
    // The outline is built from the element's own size and layout direction, so the shadow matches
    // the shape exactly, rounded corners included.
    val outline = shape.createOutline(size, layoutDirection, this)
    // The translate is undone in finally so the element's own content, drawn after this lambda, is
    // not shifted, even if drawing the outline throws.
    drawContext.transform.translate(dx, dy)
    try {
        // Without a colour argument, the shadow is black.
        drawOutline(outline, color ?: Color.Black)
    } finally {
        drawContext.transform.translate(-dx, -dy)
    }
}

/** A count bubble, its fill/shape/contrast from the active look. */
@Composable
fun Badge(count: Int, modifier: Modifier = Modifier) {
    val c = PipTheme.colors
    val s = PipTheme.style
    // The first matching flag wins: outlined looks get a 6dp rounded box, looks with a 4dp avatar
    // corner get a 3dp one, and all others get a circle-ended pill.
    val shape = when {
        s.outlineAll -> RoundedCornerShape(6.dp)
        s.avatarCorner == 4.dp -> RoundedCornerShape(3.dp)
        else -> CircleShape
    }
    Box(
        modifier
            .then(
                if (!s.glow) {
                    Modifier
                } else Modifier.drawBehind {
                    // The halo is drawn before the clip, so it spreads past the bubble. For a
                    // badge 30px wide, its radius is 21.6px.
                    drawCircle(c.accent.copy(alpha = 0.22f), radius = size.maxDimension * 0.72f)
                },
            )
            .then(if (s.outlineAll) Modifier.hardShadow(2.dp, shape).border(2.dp, c.line, shape) else Modifier)
            .clip(shape)
            .background(c.accent)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(count.toString(), color = c.accentFg, style = PipType.label)
    }
}

/** A small rounded tag in the active look's style. */
@Composable
fun Chip(
    text: String,
    modifier: Modifier = Modifier,
    fg: Color = PipTheme.colors.fg,
    solid: Boolean = false,
) {
    val c = PipTheme.colors
    val s = PipTheme.style
    // 999dp is far past any chip's half-height, so the else case gives fully round ends. Looks
    // with corners under 6dp get 3dp, and outlined looks get 6dp.
    val radius = when {
        s.outlineAll -> 6.dp
        s.cornerSmall < 6.dp -> 3.dp
        else -> 999.dp
    }
    val shape = RoundedCornerShape(radius)
    // The fill is transparent unless solid is set or the look fills bubbles or outlines
    // everything. Outlined looks add a 2dp border, and looks that don't fill bubbles get a 1dp
    // line border so the chip stays visible.
    Box(
        modifier
            .then(if (s.outlineAll) Modifier.hardShadow(2.dp, shape) else Modifier)
            .clip(shape)
            .background(if (solid || s.bubbleFillThem || s.outlineAll) c.chip else Color.Transparent)
            .then(
                when {
                    s.outlineAll -> Modifier.border(2.dp, c.line, shape)
                    !s.bubbleFillThem -> Modifier.border(1.dp, c.line, shape)
                    else -> Modifier
                },
            )
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        // On outlined looks the text uses accentFg and ignores the fg argument.
        Text(
            if (s.labelUppercase) text.uppercase() else text,
            color = if (s.outlineAll) c.accentFg else fg,
            style = PipType.label,
        )
    }
}

/**
 * The screen header bar: title, optional subtitle, leading slot and actions over a
 * bottom rule styled by the active look. Where the look's avatar corner is 4dp, a
 * non-null [led] adds a status light after the title.
 */
@Composable
fun TopBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    /** null = no LED mark. */
    led: Boolean? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val c = PipTheme.colors
    val s = PipTheme.style
    // windowInsetsPadding comes after the background, so the bar colour runs under the status bar
    // while the content sits below it.
    Box(
        modifier.fillMaxWidth()
            .then(
                if (s.avatarCorner == 4.dp) Modifier
                    .clip(RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                    .background(c.top) else Modifier.background(c.top),
            )
            .windowInsetsPadding(WindowInsets.statusBars)
            .drawBehind {
                // Bottom rule: its weight and colour follow the look.
                val h = when {
                    // The first match sets the rule's weight, so an outlined look with RULE rows
                    // still gets 3dp. The rule is drawn as a rect along the bottom edge of the
                    // drawing area.
                    s.outlineAll -> 3.dp
                    s.rowStyle == RowStyle.RULE -> 2.dp
                    s.glass -> 1.dp
                    s.avatarCorner == 4.dp -> 4.dp
                    else -> 1.5.dp
                }.toPx()
                // Looks with a 4dp avatar corner draw the rule in a fixed dark colour rather than
                // the theme's line colour.
                val color = if (s.avatarCorner == 4.dp) Color(0xFF0F120E) else c.line
                drawRect(color, topLeft = Offset(0f, size.height - h), size = Size(size.width, h))
            },
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a leading slot, an 8dp spacer keeps the title off the edge; with one, a 4dp
            // gap follows it instead.
            if (leading != null) leading() else Spacer(Modifier.width(8.dp))
            if (leading != null) Spacer(Modifier.width(4.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title takes the row's remaining weight, so a long title ellipsizes
                    // rather than pushing the LED or the actions off the row.
                    TitleText(title, color = c.topFg, modifier = Modifier.weight(1f))
                    if (led != null && s.avatarCorner == 4.dp) {
                        val alpha = ledAlpha(led)
                        Spacer(Modifier.width(10.dp))
                        Box(
                            Modifier.size(10.dp)
                                .drawBehind {
                                    // The halo's radius equals the dot's full 10dp width, twice
                                    // the dot's own radius, at 45% of the dot's alpha. It is drawn
                                    // before the clip so it spreads outside the dot.
                                    drawCircle(c.accent.copy(alpha = alpha * 0.45f), radius = size.minDimension)
                                }
                                .clip(CircleShape)
                                .background(c.accent.copy(alpha = alpha)),
                        )
                    }
                }
                // The subtitle is a single ellipsized line. Looks with a 4dp avatar corner switch
                // it to the label font at 15sp, and others use the body font at 12sp.
                if (subtitle != null) {
                    Text(
                        subtitle,
                        color = c.topMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = PipType.small.copy(
                            fontFamily = if (s.avatarCorner == 4.dp) PipTheme.fonts.label else PipTheme.fonts.body,
                            fontSize = if (s.avatarCorner == 4.dp) 15.sp else 12.sp,
                        ),
                    )
                }
            }
            // actions runs in the row's RowScope after the weighted column, so it sits at the
            // trailing end.
            actions()
        }
    }
}

/**
 * Screen-header title. Looks flagged `misregister` draw an accent-coloured copy
 * offset behind the real glyphs; others render clean.
 */
@Composable
fun TitleText(text: String, color: Color = PipTheme.colors.fg, style: TextStyle = PipType.title, modifier: Modifier = Modifier) {
    val s = PipTheme.style
    // Uppercasing is done once, so the accent copy and the real text show the same string.
    val t = if (s.uppercaseTitles) text.uppercase() else text
    Box(modifier) {
        // The accent copy is composed first so it lies beneath the real text, shifted 2dp right
        // and 1dp down.
        if (s.misregister) {
            Text(
                t,
                color = PipTheme.colors.accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = style,
                modifier = Modifier.padding(start = 2.dp, top = 1.dp),
            )
        }
        Text(
            t,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = style,
        )
    }
}

/** A header icon button, tinted with the bar's foreground by default. */
@Composable
fun BarIcon(icon: ImageVector, desc: String, onClick: () -> Unit, tint: Color = PipTheme.colors.topFg) {
    IconButton(onClick = onClick) {
        Icon(icon, desc, tint = tint)
    }
}

/** The look's floating action button. */
@Composable
fun BoxScope.Fab(icon: ImageVector, desc: String, onClick: () -> Unit) {
    val c = PipTheme.colors
    val s = PipTheme.style
    // Shape priority follows this order: outlined, then 4dp corner, wobble and misregister. The
    // misregister case uses percent corners, 50% on three corners and 15% on bottom-start.
    val shape = when {
        s.outlineAll -> RoundedCornerShape(12.dp)
        s.avatarCorner == 4.dp -> RoundedCornerShape(6.dp)
        s.wobble -> RoundedCornerShape(topStart = 4.dp, topEnd = 14.dp, bottomEnd = 4.dp, bottomStart = 14.dp)
        s.misregister -> RoundedCornerShape(50, 50, 50, 15)
        else -> CircleShape
    }
    // Alignment and padding place the 56dp button at the bottom end, above the navigation bar.
    // Glow and shadow come before clip so they spill outside it; the shadow is the line colour on
    // misregister looks and black on outlined ones. clickable comes after clip so its ripple
    // follows the shape.
    Box(
        Modifier
            .align(Alignment.BottomEnd)
            .navigationBarsPadding()
            .padding(18.dp)
            .then(
                if (!s.glow) {
                    Modifier
                } else Modifier.drawBehind {
                    drawCircle(c.accent.copy(alpha = 0.2f), radius = size.maxDimension * 0.66f)
                },
            )
            .then(
                if (s.outlineAll || s.misregister) Modifier.hardShadow(
                    if (s.outlineAll) 5.dp else 4.dp,
                    shape,
                    if (s.misregister) c.line else null,
                ) else Modifier,
            )
            .size(56.dp)
            .clip(shape)
            .background(c.accent)
            .then(if (s.outlineAll) Modifier.border(3.dp, c.line, shape) else Modifier)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, desc, tint = c.accentFg)
    }
}

/** A thin full-width rule in the theme's line colour. */
@Composable
fun HRule(modifier: Modifier = Modifier, thickness: Dp = 1.dp) {
    // A Spacer with a fixed height and a background draws the rule without any content of its own.
    Spacer(
        modifier
            .fillMaxWidth()
            .height(thickness)
            .background(PipTheme.colors.line),
    )
}

/** An outline stroke in the active theme's line colour. */
@Composable
fun outlinedBorder(width: Dp = 3.dp): BorderStroke = BorderStroke(width, PipTheme.colors.line)
