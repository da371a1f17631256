/*
 * Holds the app's five fixed visual themes as immutable values and gives lookup by id. Each Look
 * bundles an id, a display name, a one-line description, two LookColors palettes, a LookStyle of
 * corner sizes, spacing, row treatment, texture and flags, a LookFonts set, and a final flag that
 * is true only for pip. In each Look the first palette ends with false and the second with true.
 * PipTheme's toScheme reads that flag as isDark to choose a dark or light Material base scheme.
 * Every colour goes through c, which turns a packed 0xAARRGGBB literal into a Compose Color, so
 * the alpha byte counts. For example, Inkwell's 0x00000000 entries are fully transparent, and
 * Lumen's 0xB3… surfaces are translucent. PipTheme reads these objects through composition locals,
 * and when none is provided it falls back to pip and pip.light.
 */
package app.syretec.pip.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The five palettes + supporting design tokens. Pure data — see [Look]. */
object Looks {

    // ---- Pip ----------------------------------------------------------------
    // Pocket pager: olive LCD panels in a dark bezel, a red LED for unread.
    val pip = Look(
        LookId.PIP, "Pip",
        "A pocket pager. Olive LCD panels, a dark bezel, a red LED for unread.",
        LookColors(
            c(0xFFCFD8B0), c(0xFF1A2410), c(0xFF4C5A36),
            c(0xFF262A24), c(0xFFE8F0D8), c(0xFF9CFF7A),
            c(0xFF1A2410), c(0xFFCFD8B0), c(0xFFE5322D),
            c(0xFFFFFFFF), c(0xFFDFE6C4), c(0xFF1A2410),
            c(0xFF1A2410), c(0xFFDFE6C4), c(0xFFB9C49A),
            c(0xFF8A9670), c(0xFFCFD8B0), c(0xFF1A2410),
            c(0xFFDFE6C4), c(0xFFB3261E), c(0xFF2E7D32),
            false,
        ),
        LookColors(
            c(0xFF1B2416), c(0xFFC9FFB8), c(0xFF7FA36F),
            c(0xFF0F120E), c(0xFFC9FFB8), c(0xFF9CFF7A),
            c(0xFFC9FFB8), c(0xFF1B2416), c(0xFFFF5A4F),
            c(0xFF1B2416), c(0xFF25311E), c(0xFFC9FFB8),
            c(0xFFC9FFB8), c(0xFF1B2416), c(0xFF2F3D27),
            c(0xFF4D6440), c(0xFF25311E), c(0xFFC9FFB8),
            c(0xFF25311E), c(0xFFFF6B60), c(0xFF9CFF7A),
            true,
        ),
        LookStyle(
            4.dp, 4.dp, 1.5.dp,
            true, 0.dp,
            RowStyle.CARD, Texture.SCANLINES,
            false, 4.dp,
            10.dp, 4.dp,
            true, false, false, false, true, false, true,
        ),
        LookFonts(
            Fonts.vt323, Fonts.atkinson, Fonts.vt323,
            1.25f, FontWeight.Normal,
        ),
        true,
    )

    // ---- Inkwell ------------------------------------------------------------
    // Warm cream pages, serif type, deep-ink borders with a wax-seal badge.
    val inkwell = Look(
        LookId.INKWELL, "Inkwell",
        "Paper and ink. Outlines drawn slightly off-square, a wax seal for unread.",
        LookColors(
            c(0xFFF3ECDC), c(0xFF1C1A16), c(0xFF6A6357),
            c(0xFFF3ECDC), c(0xFF1C1A16), c(0xFF6A6357),
            c(0xFF1C1A16), c(0xFFF3ECDC), c(0xFFB7331C),
            c(0xFFFFF6EA), c(0x00000000), c(0xFF1C1A16),
            c(0xFF1C1A16), c(0xFFF6EFE0), c(0xFFE7DFCB),
            c(0xFF1C1A16), c(0xFFFAF6EC), c(0xFF1C1A16),
            c(0xFFFAF6EC), c(0xFFB7331C), c(0xFF3D6B2E),
            false,
        ),
        LookColors(
            c(0xFF1F221C), c(0xFFECE6D6), c(0xFFA39D8C),
            c(0xFF1F221C), c(0xFFECE6D6), c(0xFFA39D8C),
            c(0xFFECE6D6), c(0xFF1F221C), c(0xFFFF8A6A),
            c(0xFF1F221C), c(0x00000000), c(0xFFECE6D6),
            c(0xFFECE6D6), c(0xFF1F221C), c(0xFF2C3028),
            c(0xFFECE6D6), c(0xFF262A23), c(0xFFECE6D6),
            c(0xFF262A23), c(0xFFFF8A6A), c(0xFFA9D18E),
            true,
        ),
        LookStyle(
            16.dp, 6.dp, 1.5.dp,
            false, 0.dp,
            RowStyle.DASHED, Texture.PAPER,
            false, 4.dp,
            14.dp, 8.dp,
            false, true, true, false, false, false, true,
        ),
        LookFonts(
            Fonts.fraunces, Fonts.alegreya, Fonts.fraunces,
            0.95f, FontWeight.SemiBold,
        ),
        false,
    )

    // ---- Blip ---------------------------------------------------------------
    // Bold candy colours, thick black outlines, hard offset shadows.
    val blip = Look(
        LookId.BLIP, "Blip",
        "Thick outlines, hard shadows, candy colours. Everything is a sticker.",
        LookColors(
            c(0xFFFFF9E8), c(0xFF111111), c(0xFF4A4A4A),
            c(0xFFC9F24A), c(0xFF111111), c(0xFF2E3A0A),
            c(0xFFFF5CA8), c(0xFF111111), c(0xFFFF5CA8),
            c(0xFF111111), c(0xFFFFFFFF), c(0xFF111111),
            c(0xFFC9F24A), c(0xFF111111), c(0xFF7AD3FF),
            c(0xFF111111), c(0xFFFFFFFF), c(0xFF111111),
            c(0xFFFFFFFF), c(0xFFE0143C), c(0xFF1F8A3B),
            false,
        ),
        LookColors(
            c(0xFF17161A), c(0xFFFFF9E8), c(0xFFB9B6AD),
            c(0xFFC9F24A), c(0xFF111111), c(0xFF2E3A0A),
            c(0xFFFF5CA8), c(0xFF111111), c(0xFFFF5CA8),
            c(0xFF111111), c(0xFF26252B), c(0xFFFFF9E8),
            c(0xFFC9F24A), c(0xFF111111), c(0xFF7AD3FF),
            c(0xFFFFF9E8), c(0xFF26252B), c(0xFFFFF9E8),
            c(0xFF26252B), c(0xFFFF5C7A), c(0xFFC9F24A),
            true,
        ),
        LookStyle(
            12.dp, 12.dp, 3.dp,
            true, 4.dp,
            RowStyle.CARD, Texture.NONE,
            false, 6.dp,
            12.dp, 10.dp,
            true, false, false, true, false, false, false,
        ),
        LookFonts(
            Fonts.archivoBlack, Fonts.archivo, Fonts.archivo,
            1.0f, FontWeight.Black,
        ),
        false,
    )

    // ---- Lumen --------------------------------------------------------------
    // Deep navy + a slow animated aurora, frosted-glass panels.
    val lumen = Look(
        LookId.LUMEN, "Lumen",
        "Deep navy with a slow aurora behind frosted glass. Unread dots glow.",
        LookColors(
            c(0xFFEEF1FB), c(0xFF141A3A), c(0xFF5B628A),
            c(0xB3EEF1FB), c(0xFF141A3A), c(0xFF5B628A),
            c(0xFFD7DCF5), c(0xFF141A3A), c(0xFF0E7C68),
            c(0xFFFFFFFF), c(0xBFFFFFFF), c(0xFF141A3A),
            c(0x2E0E7C68), c(0xFF141A3A), c(0x14141A3A),
            c(0x24141A3A), c(0xB3FFFFFF), c(0xFF141A3A),
            c(0xE6FFFFFF), c(0xFFC62848), c(0xFF0E7C68),
            false,
        ),
        LookColors(
            c(0xFF0B1026), c(0xFFF4F6FF), c(0xFFA7AFD1),
            c(0x8C0B1026), c(0xFFF4F6FF), c(0xFFA7AFD1),
            c(0xFF2B3566), c(0xFFF4F6FF), c(0xFF7DF3D2),
            c(0xFF0B1026), c(0x1AFFFFFF), c(0xFFF4F6FF),
            c(0x337DF3D2), c(0xFFF4F6FF), c(0x1AFFFFFF),
            c(0x2EFFFFFF), c(0x14FFFFFF), c(0xFFF4F6FF),
            c(0xEB181E40), c(0xFFFF7A90), c(0xFF7DF3D2),
            true,
        ),
        LookStyle(
            18.dp, 6.dp, 1.dp,
            true, 0.dp,
            RowStyle.GLASS, Texture.AURORA,
            true, 12.dp,
            22.dp, null,
            false, false, false, false, true, false, false,
        ),
        LookFonts(
            Fonts.outfit, Fonts.manrope, Fonts.manrope,
            1.0f, FontWeight.Bold,
        ),
        false,
    )

    // ---- Zine ---------------------------------------------------------------
    // Risograph print: paper ground + two spot inks.
    val zine = Look(
        LookId.ZINE, "Zine",
        "Two-ink risograph print: blue and fluorescent pink on rough stock.",
        LookColors(
            c(0xFFF6F1E7), c(0xFF1B2A9E), c(0xFF5560A8),
            c(0xFFF6F1E7), c(0xFF1B2A9E), c(0xFF5560A8),
            c(0xFFFF4FA3), c(0xFF1B2A9E), c(0xFFFF4FA3),
            c(0xFF1B1B1B), c(0xFFFFD7EA), c(0xFF1B2A9E),
            c(0xFF2B48D9), c(0xFFF6F1E7), c(0xFFE9E2D2),
            c(0xFF2B48D9), c(0xFFFFFFFF), c(0xFF1B2A9E),
            c(0xFFFFFFFF), c(0xFFD81B60), c(0xFF2B48D9),
            false,
        ),
        LookColors(
            c(0xFF141218), c(0xFFF3EDE0), c(0xFFB8B0C2),
            c(0xFF141218), c(0xFFF3EDE0), c(0xFFB8B0C2),
            c(0xFFFF4FA3), c(0xFF141218), c(0xFFFF4FA3),
            c(0xFF141218), c(0xFF2A2233), c(0xFFF3EDE0),
            c(0xFF3B5BFF), c(0xFFF3EDE0), c(0xFF25202C),
            c(0xFF3B5BFF), c(0xFF1E1A24), c(0xFFF3EDE0),
            c(0xFF1E1A24), c(0xFFFF6FA8), c(0xFF8FA3FF),
            true,
        ),
        LookStyle(
            22.dp, 4.dp, 2.dp,
            true, 3.dp,
            RowStyle.RULE, Texture.HALFTONE,
            false, 6.dp,
            20.dp, null,
            true, false, false, false, false, true, true,
        ),
        LookFonts(
            Fonts.syne, Fonts.workSans, Fonts.syne,
            0.9f, FontWeight.ExtraBold,
        ),
        false,
    )

    /**
     * The registry that byId searches, and the order in which the five looks are listed wherever
     * this list is shown. A new Look declared above is not found by byId until it is added here,
     * because byId has no other source. The list is built once when Looks is first used. It holds
     * the same instances as the pip…zine properties, so comparing a Look with one of them by
     * reference still works.
     */
    val all: List<Look> = listOf(pip, inkwell, blip, lumen, zine)

    /**
     * Does a linear scan of all and returns the first Look whose id matches. For example,
     * byId(LookId.LUMEN) checks pip, inkwell and blip, then returns lumen on the fourth
     * comparison. If two looks shared an id, the one listed earlier in all would always win. If no
     * look carries the id, first throws NoSuchElementException rather than returning null. Every
     * LookId value therefore needs a matching entry in all.
     */
    fun byId(id: LookId): Look = all.first { it.id == id }
}

/** Builds a resource font with its weight axis set to [weight], plus any [extra] axis settings. */
private fun vf(
    res: Int,
    weight: Int,
    extra: List<FontVariation.Setting> = emptyList(),
    style: FontStyle = FontStyle.Normal,
): Font = Font(
    resId = res,
    weight = FontWeight(weight),
    style = style,
    variationSettings = FontVariation.Settings(
        *(listOf(FontVariation.weight(weight)) + extra).toTypedArray(),
    ),
)

/** Wraps a packed ARGB literal as a Compose [Color]. */
internal fun c(hex: Long): Color = Color(hex)
