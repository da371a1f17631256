/*
 * Renders one chat message as a Compose bubble. MessageBubble derives the shape, fill, border and
 * shadow from the theme style and from whether the message is the user's own. It then routes the
 * content to one of four renderings: deleted text, a voice row, media, or linkified text. A link
 * preview card and a Meta row with the time and delivery ticks follow. Stickers and emoji-only
 * text are drawn bare, without a bubble, with Meta below them. Reactions sit as chips that overlap
 * the bubble's bottom edge.
 */
package app.syretec.pip.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.syretec.pip.model.DeliveryStatus
import app.syretec.pip.model.Message
import app.syretec.pip.model.MessageKind
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One shared formatter, built once with the default locale. The pattern is a 12-hour clock without
 * an AM/PM marker, so 14:05 prints as "2:05".
 */
private val timeFmt = SimpleDateFormat("h:mm", Locale.getDefault())
/**
 * t is epoch milliseconds, shown in the device's default time zone.
 */
fun formatTime(t: Long): String = timeFmt.format(Date(t))

/**
 * Each character must be a symbol (\p{So}), an unassigned code point, a char in the listed
 * surrogate ranges, a zero-width joiner, variation selector 16, or in U+2600–U+27BF. Any letter,
 * digit, punctuation mark or inner space fails the match, so "👍 👍" is rejected.
 */
private val emojiOnly = Regex(
    "^(?:\\p{So}|\\p{Cn}|[\\uD83C-\\uDBFF\\uDC00-\\uDFFF]|\u200D|\uFE0F|[\u2600-\u27BF])+$"
)
/**
 * Blank text is never emoji-only. The limit counts code points rather than chars, so "👍👍👍" counts
 * as 3 and passes. Joiners and variation selectors count as well, so a long joined sequence can
 * exceed 6 and be drawn as normal text.
 */
fun isEmojiOnly(text: String): Boolean =
    text.isNotBlank() && text.trim().let { emojiOnly.matches(it) && it.codePointCount(0, it.length) <= 6 }

/**
 * showSender adds the avatar column and name for other people's messages. firstInGroup and
 * lastInGroup tell the bubble where it sits in a run of consecutive messages, which decides the
 * name label, the avatar and the tail corner.
 */
@Composable
fun MessageBubble(
    m: Message,
    showSender: Boolean,
    modifier: Modifier = Modifier,
    firstInGroup: Boolean = true,
    lastInGroup: Boolean = true,
) {
    val c = PipTheme.colors
    val s = PipTheme.style
    val r = s.bubbleRadius
    val tail = s.bubbleTail
    // Only the last bubble in a group gets the full tail radius. Earlier ones use 60% of the base
    // radius, so r = 20dp gives a 12dp corner.
    val tailR = if (lastInGroup) tail else r * 0.6f
    // Corner arguments run topStart, topEnd, bottomEnd, bottomStart, so own messages put the tail
    // at the bottom end and others at the bottom start. Wobble makes the top corners uneven: r =
    // 20dp gives 22dp and 15dp.
    val shape = when {
        m.mine && s.wobble -> RoundedCornerShape(r * 1.1f, r * 0.75f, tailR, r)
        m.mine -> RoundedCornerShape(r, r, tailR, r)
        s.wobble -> RoundedCornerShape(r * 0.75f, r, r * 1.1f, tailR)
        else -> RoundedCornerShape(r, r, r, tailR)
    }

    // When bubbleFillThem is off, other people's bubbles are transparent, and the border (next)
    // becomes their only outline.
    val fill = if (m.mine) c.bubbleMe else if (s.bubbleFillThem) c.bubbleThem else Color.Transparent
    val fg = if (m.mine) c.bubbleMeFg else c.bubbleThemFg

    // The first matching branch wins, so outlineAll overrides glass and misregister. In the
    // default case an own bubble's border matches its fill and does not show.
    val borderColor = when {
        s.outlineAll -> c.line
        !s.bubbleFillThem -> c.line
        s.glass -> if (m.mine) c.accent.copy(alpha = 0.5f) else c.line
        s.misregister -> if (m.mine) Color.Transparent else c.line
        else -> if (m.mine) c.bubbleMe else c.line
    }
    // A shadow is drawn for both sides under outlineAll, and only for own messages under
    // misregister. Otherwise it is zero and the hardShadow modifier is skipped.
    val shadow = if (s.outlineAll) s.shadowOffset else if (s.misregister && m.mine) s.shadowOffset else 0.dp
    val shadowColor = if (s.misregister) c.accent else c.line

    // Unsent messages are never bare, so "Message deleted" always appears inside a bubble.
    val bare = (m.kind == MessageKind.STICKER && !m.unsent) ||
            (m.kind == MessageKind.TEXT && !m.unsent && isEmojiOnly(m.text))

    Row(modifier.fillMaxWidth(), horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        if (showSender && !m.mine) {
            // Only the last message of a group shows the avatar, next to the group's bottom. The
            // 28dp spacer keeps earlier bubbles aligned with it.
            if (lastInGroup) Avatar(m.senderAvatar, size = 28.dp) else Spacer(Modifier.width(28.dp))
            Spacer(Modifier.width(6.dp))
        }
        Column(horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
            if (showSender && !m.mine && firstInGroup) {
                Text(m.senderName, color = c.accent, style = PipType.label, modifier = Modifier.padding(start = 10.dp, bottom = 2.dp))
            }

            // The 14dp bottom padding reserves space for the reaction chips, which are pushed 12dp
            // downward below.
            Box(Modifier.widthIn(max = 300.dp).padding(bottom = if (m.reactions.isNotEmpty()) 14.dp else 0.dp), contentAlignment = Alignment.TopStart) {
                if (bare) {
                    Column(horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
                        if (m.kind == MessageKind.STICKER) MediaContent(m, fg, fill)
                        else Text(m.text.trim(), style = PipType.body.copy(fontSize = 44.sp, lineHeight = 52.sp))
                        // Outside a bubble, both the time and the ticks use the muted colour.
                        Meta(m, c.muted, c.muted, inside = false)
                    }
                } else {
                    // Modifier order matters. The shadow comes before clip so the clip does not
                    // cut it off. The border is drawn over the fill, and only when it has a
                    // visible colour and a non-zero width. Padding comes last so the content sits
                    // inside the border.
                    val bubbleMod = Modifier
                        .then(if (shadow > 0.dp) Modifier.hardShadow(shadow, shape, shadowColor) else Modifier)
                        .clip(shape).background(fill)
                        .then(if (borderColor.alpha > 0f && s.bubbleBorder > 0.dp)
                            Modifier.border(s.bubbleBorder, borderColor, shape) else Modifier)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                    Box(bubbleMod, contentAlignment = Alignment.TopStart) {
                        Column(horizontalAlignment = Alignment.Start) {
                            m.quote?.let { q ->
                                Row(
                                    Modifier.clip(RoundedCornerShape(4.dp)).background(fg.copy(alpha = 0.1f)).padding(bottom = 4.dp).padding(end = 8.dp),
                                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                                ) {
                                    // A fixed 3dp by 34dp bar in the text colour marks the quote,
                                    // whatever the quote's height.
                                    Spacer(Modifier.width(3.dp).height(34.dp).background(fg))
                                    Column(Modifier.padding(start = 6.dp, top = 2.dp)) {
                                        Text(q.senderName, color = fg, style = PipType.label)
                                        Text(q.text, color = fg.copy(alpha = 0.85f), style = PipType.small, maxLines = 1)
                                    }
                                }
                                Spacer(Modifier.height(4.dp))
                            }

                            // The deleted check comes first, so an unsent message of any kind
                            // hides its content.
                            if (m.unsent) {
                                Text("Message deleted", color = fg.copy(alpha = 0.7f), style = PipType.body.copy(fontStyle = FontStyle.Italic))
                            } else if (m.kind == MessageKind.VOICE && m.localPath == null && m.waveform.isNotEmpty() && m.size == 0L) {
                                VoiceRow(m, fg, fill)
                            } else if (m.kind != MessageKind.TEXT && m.kind != MessageKind.SYSTEM) {
                                MediaContent(m, fg, fill)
                                if (m.text.isNotBlank()) LinkedText(m.text, fg, Modifier.padding(top = 6.dp))
                            } else {
                                LinkedText(m.text, fg)
                            }

                            if (m.previewTitle != null && !m.unsent) PreviewCard(m, fg)

                            // read ticks on own messages take the accent colour in glow / outline styles
                            val tick = if (m.mine && m.status == DeliveryStatus.READ) {
                                if (s.glow || s.outlineAll) c.accent else fg
                            } else fg.copy(alpha = 0.65f)
                            // time and ticks shown inside the bubble
                            Meta(m, fg, tick, inside = true)
                        }
                    }
                }

                // The chips are aligned to the bubble's bottom corner on the sender's side and
                // offset into the padding reserved above.
                if (m.reactions.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .align(if (m.mine) Alignment.BottomEnd else Alignment.BottomStart)
                            .padding(horizontal = 10.dp)
                            .offset(y = 12.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        // Each chip shows the emoji and its count, for example "👍 3".
                        m.reactions.forEach { r -> Chip("${r.emoji} ${r.count}", modifier = Modifier.padding(end = 4.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Draws the timer icon, the time with an "edited" suffix, and, for own messages, the delivery
 * status. tickColor applies only to the sent, delivered and read marks.
 */
@Composable
private fun Meta(m: Message, fg: Color, tickColor: Color, inside: Boolean = false) {
    val s = PipTheme.style
    Row(Modifier.padding(top = if (inside) 3.dp else 1.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (m.expiresAt != null) Icon(Icons.Outlined.Timer, "disappearing", Modifier.size(11.dp).padding(end = 1.dp), fg.copy(alpha = 0.7f))
        // An edited message reads like "2:05 · edited".
        Text(text = formatTime(m.sentAt) + if (m.edited) " · edited" else "",
            color = fg.copy(alpha = 0.65f),
            style = PipType.label.copy(fontStyle = if (s.italicTitles) FontStyle.Italic else FontStyle.Normal))
        if (m.mine) {
            Spacer(Modifier.width(4.dp))
            // When the status changes, the new mark fades in while scaling up from 60%, and the
            // old one fades out.
            AnimatedContent(m.status, label = "status", transitionSpec = { (fadeIn() + scaleIn(initialScale = 0.6f)).togetherWith(fadeOut()) }) { st ->
                val asText = s.avatarCorner == 4.dp || s.wobble || s.misregister
                // Failed and sending always use icons, even in text mode. In text mode SENT gives
                // one check, and every other status gives two.
                when {
                    st == DeliveryStatus.FAILED -> Icon(Icons.Filled.ErrorOutline, "failed", Modifier.size(13.dp), PipTheme.colors.danger)
                    st == DeliveryStatus.SENDING -> Icon(Icons.Outlined.Schedule, "sending", Modifier.size(12.dp), fg.copy(alpha = 0.6f))
                    asText -> Text(if (st == DeliveryStatus.SENT) "✓" else "✓✓", color = tickColor, style = PipType.label)
                    st == DeliveryStatus.SENT -> Icon(Icons.Filled.Done, "sent", Modifier.size(14.dp), tickColor)
                    else -> Icon(Icons.Filled.DoneAll, if (st == DeliveryStatus.READ) "read" else "delivered", Modifier.size(14.dp), tickColor)
                }
            }
        }
    }
}

// ---- linkified text ----------------------------------------------------------------------

private val linkRx = Regex("(https?://[^\\s<>\"']+)|(\\+?\\d[\\d\\s\\-()]{7,}\\d)")

/** Renders [text] with tappable URLs and tappable phone numbers (opens tel:/web via the system). */
@Composable
fun LinkedText(text: String, fg: Color, modifier: Modifier = Modifier) {
    // linkRx matches either an http(s) URL running until whitespace, an angle bracket or a quote,
    // or a phone number. A phone number is an optional +, a digit, seven or more digits, spaces,
    // hyphens or parentheses, and a final digit.
    val uri = LocalUriHandler.current
    val annotated = buildAnnotatedString {
        // i marks the end of the text already appended, so the plain text between matches is
        // copied unchanged.
        var i = 0
        for (mr in linkRx.findAll(text)) {
            append(text.substring(i, mr.range.first))
            val value = mr.value
            // Phone targets keep only digits and plus signs: "+1 (555) 123-4567" becomes
            // "tel:+15551234567". The displayed text keeps its original formatting.
            val target = if (value.startsWith("http")) value else "tel:" + value.filter { it.isDigit() || it == '+' }
            val link = LinkAnnotation.Url(
                target,
                TextLinkStyles(SpanStyle(color = fg, textDecoration = TextDecoration.Underline)),
                LinkInteractionListener { runCatching { uri.openUri(target) } },
            )
            withLink(link) { append(value) }
            // range.last is inclusive, hence the +1.
            i = mr.range.last + 1
        }
        // Appends the text after the last match. With no matches, this is the whole text.
        append(text.substring(i))
    }
    Text(annotated, color = fg, style = PipType.body, modifier = modifier)
}

@Composable
private fun PreviewCard(m: Message, fg: Color) {
    val uri = LocalUriHandler.current
    val host = runCatching { URI(m.previewUrl!!).host?.removePrefix("www.") }.getOrNull() ?: ""
    Column(
        Modifier.padding(top = 8.dp).clip(RoundedCornerShape(8.dp)).background(fg.copy(alpha = 0.1f))
            .clickable { m.previewUrl?.let { runCatching { uri.openUri(it) } } }.padding(10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Link, null, Modifier.size(12.dp), fg.copy(alpha = 0.7f))
            Spacer(Modifier.width(4.dp))
            Text(host, color = fg.copy(alpha = 0.7f), style = PipType.label)
        }
        // The caller renders the card only when previewTitle is non-null, so the empty fallback is
        // not reached from MessageBubble.
        Text(m.previewTitle ?: "", color = fg, style = PipType.small.copy(fontWeight = FontWeight.Bold), maxLines = 2, overflow = TextOverflow.Ellipsis)
        m.previewDesc?.let { Text(it, color = fg.copy(alpha = 0.8f), style = PipType.small, maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
}

@Composable
private fun VoiceRow(m: Message, fg: Color, fill: Color) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(fg), contentAlignment = Alignment.Center) {
            // The circle is painted in the text colour, so the play icon uses the bubble fill for
            // contrast. It falls back to the theme background when the fill is mostly transparent.
            val iconCol = if (fill.alpha > 0.5f) fill else PipTheme.colors.bg
            Icon(Icons.Filled.PlayArrow, "play", Modifier.size(18.dp), iconCol)
        }
        Spacer(Modifier.width(8.dp))
        Row(Modifier.height(24.dp).width(120.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            m.waveform.forEach { w ->
                Spacer(Modifier.width(3.dp).height((4 + w * 18).dp).clip(RoundedCornerShape(2.dp)).background(fg.copy(alpha = 0.85f)))
                Spacer(Modifier.width(2.dp))
            }
        }
        Spacer(Modifier.width(6.dp))
        // Minutes are not padded and seconds have two digits: 75000 ms shows "1:15", and 3725000
        // ms shows "62:05".
        Text("${m.durationMs / 60000}:${"%02d".format((m.durationMs / 1000) % 60)}", color = fg, style = PipType.small)
    }
}
