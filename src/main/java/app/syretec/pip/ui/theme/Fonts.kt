package app.syretec.pip.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import app.syretec.pip.R

// A variable font pinned to one weight, plus any extra axis settings.
private fun variableFont(
    resId: Int,
    weight: Int,
    variations: List<FontVariation.Setting> = emptyList(),
    style: FontStyle = FontStyle.Normal,
) = Font(
    resId = resId,
    weight = FontWeight(weight),
    style = style,
    variationSettings = FontVariation.Settings(
        FontVariation.weight(weight),
        *variations.toTypedArray(),
    ),
)

/** Bundled typefaces. */
object Fonts {
    // Mono — VT323.
    val vt323 = FontFamily(Font(R.font.vt323))

    // Body sans — Atkinson Hyperlegible (regular/italic/bold).
    val atkinson = FontFamily(
        Font(R.font.atkinson_regular, FontWeight.Normal),
        Font(R.font.atkinson_italic, FontWeight.Normal, FontStyle.Italic),
        Font(R.font.atkinson_bold, FontWeight.Bold),
    )

    // Display — Fraunces (variable serif), with the optical-size axis pinned per weight;
    // the italic also turns on the WONK axis.
    val fraunces = FontFamily(
        variableFont(R.font.fraunces, 500, listOf(FontVariation.Setting("opsz", 48f))),
        variableFont(R.font.fraunces, 600, listOf(FontVariation.Setting("opsz", 72f))),
        variableFont(R.font.fraunces, 700, listOf(FontVariation.Setting("opsz", 72f))),
        variableFont(
            R.font.fraunces,
            600,
            listOf(FontVariation.Setting("opsz", 72f), FontVariation.Setting("WONK", 1f)),
            FontStyle.Italic,
        ),
    )

    // Alegreya Sans (regular/italic/bold).
    val alegreya = FontFamily(
        Font(R.font.alegreyasans_regular, FontWeight.Normal),
        Font(R.font.alegreyasans_italic, FontWeight.Normal, FontStyle.Italic),
        Font(R.font.alegreyasans_bold, FontWeight.Bold),
    )

    // Archivo Black.
    val archivoBlack = FontFamily(Font(R.font.archivoblack, FontWeight.Black))

    // Archivo (variable).
    val archivo = FontFamily(
        variableFont(R.font.archivo, 400),
        variableFont(R.font.archivo, 600),
        variableFont(R.font.archivo, 700),
    )

    // Outfit (variable).
    val outfit = FontFamily(
        variableFont(R.font.outfit, 500),
        variableFont(R.font.outfit, 700),
    )

    // Manrope (variable).
    val manrope = FontFamily(
        variableFont(R.font.manrope, 400),
        variableFont(R.font.manrope, 500),
        variableFont(R.font.manrope, 700),
    )

    // Syne (variable).
    val syne = FontFamily(
        variableFont(R.font.syne, 700),
        variableFont(R.font.syne, 800),
    )

    // Work Sans (variable).
    val workSans = FontFamily(
        variableFont(R.font.worksans, 400),
        variableFont(R.font.worksans, 500),
        variableFont(R.font.worksans, 600),
    )
}
