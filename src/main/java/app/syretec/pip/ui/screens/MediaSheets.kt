/*
 * Builds the chat's media sheets: a four-option attach row, a preview card for media about to be
 * sent, a GIPHY search grid and a personal sticker grid. Every composable here is stateless. The
 * caption, query, results, flags and sticker list come in as parameters, and each edit or choice
 * goes back out through a callback, so the caller owns all state and must recompose with new
 * values. Colours and corner styles come from PipTheme, so all sheets follow the same theme
 * switches, such as outlineAll.
 */
package app.syretec.pip.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Gif
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.syretec.pip.stickers.Gif
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import coil3.compose.AsyncImage
import java.io.File

/** Everything media: the chat attach sheet, the GIF search grid, and your
 *  sticker drawer. */

@Composable
fun AttachMenu(onPhoto: () -> Unit, onCamera: () -> Unit, onGif: () -> Unit, onSticker: () -> Unit) {
    // The Row and the Spacer below are emitted as two sibling nodes, so where the Spacer lands
    // depends on the caller's layout. In a column-like parent it adds 20.dp under the options.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        AttachOption(Icons.Outlined.Image, "Photo / video", onPhoto)
        AttachOption(Icons.Outlined.PhotoCamera, "Camera", onCamera)
        AttachOption(Icons.Outlined.Gif, "GIF", onGif)
        AttachOption(Icons.Outlined.StickyNote2, "Sticker", onSticker)
    }
    Spacer(Modifier.height(20.dp))
}

/**
 * Draws one attach option: a 56.dp rounded tile with the icon, and the label under it. Clickable
 * is applied before padding, so the 8.dp padding is part of the tap target.
 */
@Composable
private fun AttachOption(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = PipTheme.colors
    Column(
        Modifier.clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(PipTheme.style.cornerLarge))
                .background(c.chip),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, tint = c.fg) }
        Spacer(Modifier.height(6.dp))
        Text(label, color = c.fg, style = PipType.small)
    }
}

/**
 * Shows the media about to be sent with its size, a caption field and a view-once switch. The size
 * check is not done here: the tooBig flag comes from Pending and drives both the message text and
 * the Send button.
 */
@Composable
fun SendPreview(
    p: Pending, caption: String, onCaption: (String) -> Unit,
    viewOnce: Boolean, onViewOnce: (Boolean) -> Unit,
    onSend: () -> Unit, onCancel: () -> Unit,
) {
    val c = PipTheme.colors
    val s = PipTheme.style
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
    ) {
        // With no preview path the image box is skipped entirely, and the size text sits directly
        // under the top padding.
        if (p.previewPath != null) {
            Box(
                Modifier.fillMaxWidth().aspectRatio(1.3f)
                    .clip(RoundedCornerShape(s.cornerLarge))
                    .background(c.chip),
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = File(p.previewPath),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1.3f),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        if (p.tooBig) {
            Text(
                "That's ${"%.1f".format(p.sizeBytes / 1_048_576.0)} MB. Videos must be " +
                    "under 12 MB in this version; " +
                    "trim it in your gallery first.",
                color = c.danger, style = PipType.small,
            )
        } else {
            val kind = if (p.isVideo) "Video" else "Photo"
            Text(
                "$kind · ${"%.1f".format(p.sizeBytes / 1_048_576.0)} MB · encrypted before upload",
                color = c.muted, style = PipType.small,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The same shape is used for the clip and the border so the outline follows the clipped
        // corners. With outlineAll on it is fixed at 10.dp, otherwise it uses the theme's small
        // corner.
        val shape = RoundedCornerShape(if (s.outlineAll) 10.dp else s.cornerSmall)
        Box(
            Modifier.fillMaxWidth()
                .clip(shape)
                .background(c.input)
                .border(1.dp, c.line, shape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // The placeholder is drawn first in the Box, so the text field is stacked on top of
            // it. It only shows while the caption is empty.
            if (caption.isEmpty()) Text("Add a caption…", color = c.muted, style = PipType.body)
            BasicTextField(
                value = caption,
                onValueChange = onCaption,
                modifier = Modifier.fillMaxWidth(),
                textStyle = PipType.body.copy(color = c.inputFg),
                maxLines = 3,
                cursorBrush = SolidColor(c.accent),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("View once", color = c.fg, style = PipType.body)
                Text("Disappears after they open it", color = c.muted, style = PipType.small)
            }
            Switch(checked = viewOnce, onCheckedChange = onViewOnce)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) { BigButton("Cancel", onClick = onCancel) }
            // Send gets !p.tooBig as its second argument, tying it to the size flag, while Cancel
            // gets only its callback.
            Box(Modifier.weight(1f)) { BigButton("Send", !p.tooBig, onSend) }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Shows GIPHY search: a query field, a status line and a three-column result grid, all inside a
 * fixed 460.dp height. Typing only reports the new text through onQuery. Searching and filling
 * results is left to the caller.
 */
@Composable
fun GifSheet(
    configured: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    results: List<Gif>,
    searching: Boolean,
    onPick: (Gif) -> Unit,
) {
    val c = PipTheme.colors
    val s = PipTheme.style
    Column(Modifier.fillMaxWidth().height(460.dp).padding(horizontal = 12.dp)) {
        if (!configured) {
            Text(
                "GIF search needs a GIPHY API key in this build.",
                color = c.muted, style = PipType.body, modifier = Modifier.padding(16.dp),
            )
            // Returning from the Column lambda stops composing the rest of the sheet, so without a
            // key only the notice is shown.
            return@Column
        }
        // A 999.dp radius is far larger than the field's height, so the ends round fully into a
        // pill unless outlineAll forces 10.dp.
        val shape = RoundedCornerShape(if (s.outlineAll) 10.dp else 999.dp)
        Box(
            Modifier.fillMaxWidth()
                .clip(shape)
                .background(c.input)
                .border(1.dp, c.line, shape)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            if (query.isEmpty()) Text("Search GIPHY…", color = c.muted, style = PipType.body)
            BasicTextField(
                value = query,
                onValueChange = onQuery,
                modifier = Modifier.fillMaxWidth(),
                textStyle = PipType.body.copy(color = c.inputFg),
                singleLine = true,
                cursorBrush = SolidColor(c.accent),
            )
        }
        Spacer(Modifier.height(8.dp))
        // "Searching…" appears only while a search runs and nothing is listed yet. Once results
        // exist, the attribution line shows even during a new search.
        Text(
            if (searching && results.isEmpty()) "Searching…" else "Powered by GIPHY",
            color = c.muted, style = PipType.label,
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Items are keyed by GIF id, so ids in the list must be unique. Each cell is a square
            // thumbnail of the preview URL, cropped to fill, and tapping it hands the whole Gif to
            // onPick.
            items(results, key = { it.id }) { g ->
                AsyncImage(
                    model = g.previewUrl,
                    contentDescription = "GIF",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f)
                        .clip(RoundedCornerShape(s.cornerSmall))
                        .background(c.chip)
                        .clickable { onPick(g) },
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * Shows the user's saved stickers in a four-column grid under a header with a "From photo" action
 * that calls onMake. Sending and deleting are left to onPick and onDelete. Nothing is removed
 * locally, so the grid changes only when the caller passes a new list.
 */
@Composable
fun StickerSheet(
    stickers: List<StickerUi>,
    onPick: (StickerUi) -> Unit,
    onDelete: (StickerUi) -> Unit,
    onMake: () -> Unit,
) {
    val c = PipTheme.colors
    val s = PipTheme.style
    Column(Modifier.fillMaxWidth().height(420.dp).padding(horizontal = 12.dp)) {
        Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("My stickers", color = c.fg, style = PipType.name, modifier = Modifier.weight(1f))
            Row(
                Modifier.clip(RoundedCornerShape(s.cornerSmall))
                    .background(c.accent).clickable(onClick = onMake)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.AddPhotoAlternate, null, modifier = Modifier.size(18.dp), tint = c.accentFg)
                Spacer(Modifier.width(6.dp))
                Text("From photo", color = c.accentFg, style = PipType.small)
            }
        }
        // The hint is shown above the grid, which is still composed when the list is empty.
        if (stickers.isEmpty()) {
            Text(
                "Make a sticker from any photo, or long-press a sticker in a chat to save it. " +
                    "Long-press here to delete.",
                color = c.muted, style = PipType.small,
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(stickers, key = { it.id }) { st ->
                // Tap sends the sticker, long-press deletes it.
                Box(
                    Modifier.fillMaxWidth().aspectRatio(1f)
                        .combinedClickable(onClick = { onPick(st) }, onLongClick = { onDelete(st) }),
                ) {
                    // The sticker file is loaded from its local path and centred in its square
                    // cell without being scaled to fill it.
                    AsyncImage(
                        model = File(st.path),
                        contentDescription = "Sticker",
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
        }
    }
}
