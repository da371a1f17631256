/*
 * Renders the chat list, either as the main screen or as the archived list. Conversations and
 * counts come in, and every action goes back out through callbacks or RowActions, so the screen
 * itself holds only the pull-to-refresh flag. Each conversation is drawn by ConversationRow inside
 * SwipeRow, which turns a swipe into a pin or archive call without ever removing the row. Section
 * rules separate pinned chats from the rest, footer rows lead to archived and hidden chats, and
 * relativeTime labels each row. A skeleton or an empty state replaces the list when there is
 * nothing to show.
 */
package app.syretec.pip.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.syretec.pip.model.Conversation
import app.syretec.pip.ui.components.Avatar
import app.syretec.pip.ui.components.Badge
import app.syretec.pip.ui.components.BarIcon
import app.syretec.pip.ui.components.Fab
import app.syretec.pip.ui.components.TopBar
import app.syretec.pip.ui.components.hardShadow
import app.syretec.pip.ui.components.rememberHaptics
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.RowStyle
import app.syretec.pip.ui.theme.lookBackground

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/** Compact, glanceable times: 4m · 2:18 · yest · mon · 5 jul */
fun relativeTime(t: Long, now: Long = System.currentTimeMillis()): String {
  // Buckets by elapsed milliseconds rather than calendar day. 30 minutes ago gives "30m", and 90
  // minutes ago gives a clock time. A timestamp 23 hours ago also shows a clock time even if it
  // fell on the previous day. A future timestamp makes d negative and reads "now".
  val d = now - t
  return when {
    d < 60_000 -> "now"
    d < 3_600_000 -> "${d / 60_000}m"
    // Builds a new formatter on every call, using the device locale; "h" is a 12-hour clock with
    // no am/pm marker.
    d < 86_400_000 -> SimpleDateFormat("h:mm", Locale.getDefault()).format(Date(t))
    // "yest" means 24 to 48 elapsed hours, not the previous calendar date.
    d < 172_800_000 -> "yest"
    // Shows the lowercased short weekday, for example "mon", for anything under seven days old.
    d < 604_800_000 -> SimpleDateFormat("EEE", Locale.getDefault()).format(Date(t)).lowercase()
    else -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(t)).lowercase()
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
  conversations: List<Conversation>,
  onOpen: (Conversation) -> Unit,
  onSettings: () -> Unit,
  onScan: () -> Unit,
  onCompose: () -> Unit,
  hiddenCount: Int = 0,
  onHidden: () -> Unit = {},
  archivedCount: Int = 0,
  onArchived: () -> Unit = {},
  rowActions: RowActions = RowActions(),
  loading: Boolean = false,
  onRefresh: suspend () -> Unit = {},
  /** Archived mode: back arrow, no update banner, footer rows or FAB. */
  archivedMode: Boolean = false,
  onBack: () -> Unit = {},
  update: String? = null,
  onUpdate: () -> Unit = {},
) {
  // Tied to this composition, so a refresh still running is cancelled when the screen leaves.
  val scope = rememberCoroutineScope()
  // Only the pull gesture sets this flag. The loading parameter is separate and only chooses the
  // skeleton.
  var refreshing by remember { mutableStateOf(false) }
  // Feeds the top bar's led flag, which is on whenever any conversation has unread messages.
  val totalUnread = conversations.sumOf { it.unread }
  // A Box, so the Fab drawn after the Column sits on top of the list.
  Box(Modifier.fillMaxSize().lookBackground(), contentAlignment = Alignment.TopStart) {
  Column(Modifier.fillMaxSize()) {
    if (archivedMode) {
      TopBar(
        title = "Archived",
        leading = {
          BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
        },
      )
    } else {
      TopBar(
        title = "Chats",
        led = totalUnread > 0,
        actions = {
          BarIcon(Icons.Outlined.QrCodeScanner, "Scan code", onScan)
          BarIcon(Icons.Outlined.Settings, "Settings", onSettings)
        },
      )
    }
    // The banner needs both a non-null version string and the normal, non-archived mode.
    if (!archivedMode && update != null) {
      UpdateBanner(update, onUpdate)
    }
    PullToRefreshBox(
      isRefreshing = refreshing,
      onRefresh = {
        scope.launch {
          refreshing = true
          // The finally block clears the indicator even if onRefresh throws or the coroutine is
          // cancelled.
          try { onRefresh() } finally { refreshing = false }
        }
      },
      modifier = Modifier.fillMaxSize(),
    ) {
      // Branch order matters. The skeleton wins only while loading with no chats, so a refresh
      // over cached chats keeps the list visible.
      when {
        loading && conversations.isEmpty() -> SkeletonList()
        // With chats archived or hidden, the list stays to hold their rows.
        conversations.isEmpty() && (archivedMode || archivedCount + hiddenCount == 0) -> EmptyState(archived = archivedMode)
        else -> LazyColumn(
          Modifier.fillMaxSize(),
          contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        ) {
          // The labels read correctly only when pinned conversations come first in the list order.
          val pinned = conversations.filter { it.pinned }
          // Keying by id keeps each row's swipe state attached to its conversation across
          // reorders. Ids must be unique, because LazyColumn rejects duplicate keys.
          items(conversations, key = { it.id }) { conv ->
            // Section labels only appear once something is pinned.
            if (!archivedMode && pinned.isNotEmpty()) {
              // For example, with [A pinned, B pinned, C], "Pinned" goes above A and "All chats"
              // above C. If every chat is pinned, firstOrNull is null and no "All chats" rule
              // appears.
              when (conv.id) {
                pinned.first().id -> SectionRule("Pinned")
                conversations.firstOrNull { !it.pinned }?.id -> SectionRule("All chats")
              }
            }
            SwipeRow(conv, archivedMode, rowActions) {
              ConversationRow(conv, onClick = { onOpen(conv) })
            }
          }
          // Archived and hidden chats are reached through quiet rows under the list.
          if (!archivedMode && archivedCount > 0) item {
            FooterRow(Icons.Outlined.Archive, "$archivedCount archived", onArchived)
          }
          if (!archivedMode && hiddenCount > 0) item {
            // Plural only above one: 1 gives "1 hidden chat", 3 gives "3 hidden chats".
            FooterRow(Icons.Outlined.Lock, "$hiddenCount hidden chat${if (hiddenCount > 1) "s" else ""}", onHidden)
          }
          // Adds scroll room after the last entry.
          item { Spacer(Modifier.height(160.dp)) }
        }
      }
    }
  }
  if (!archivedMode) {
    // Omitted in archived mode, so new chats can only be started from the main list.
    Fab(Icons.Filled.Edit, "New chat", onCompose)
  }
  }
}

/** Swipe right pins/unpins (unarchives in archived mode); swipe left archives
 * or unarchives. The row never dismisses itself. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SwipeRow(
  conv: Conversation, archivedMode: Boolean, actions: RowActions,
  content: @Composable () -> Unit,
) {
  // SwipeToDismissBox settles back to its resting position because confirmValueChange always
  // returns false. Each action fires when a drag passes the threshold, which is 35% of the row
  // width (140px on a 400px row).
  val c = PipTheme.colors
  val haptics = rememberHaptics()
  // The remembered state keeps its first callback, so it reads the row's latest value from here.
  val current by rememberUpdatedState(conv)
  val state = rememberSwipeToDismissBoxState(
    confirmValueChange = { v ->
      when (v) {
        // The Boolean passed to onArchive is the wanted archived state, so false unarchives.
        // Outside archived mode this toggles the pin from the row's current value.
        SwipeToDismissBoxValue.StartToEnd -> { haptics.tick(); if (archivedMode) actions.onArchive(current, false) else actions.onPin(current, !current.pinned) }
        // A left swipe passes true outside archived mode and false inside it, so it archives from
        // the main list and unarchives from the archive.
        SwipeToDismissBoxValue.EndToStart -> { haptics.tick(); actions.onArchive(current, !archivedMode) }
        else -> {}
      }
      false // never dismiss
    },
    positionalThreshold = { it * 0.35f },
  )
  // The background reads dismissDirection to pick its side and label. Its colour animates from
  // chip to accent once targetValue leaves Settled, showing that releasing will trigger the
  // action.
  SwipeToDismissBox(
    state = state,
    backgroundContent = {
      val toEnd = state.dismissDirection == SwipeToDismissBoxValue.StartToEnd
      // Right: Pin/Unpin (Unarchive when archived) · Left: Archive/Unarchive.
      val label = when {
        // Archived mode is checked before pinned, so an archived pinned row still offers Unarchive
        // on a right swipe.
        toEnd && archivedMode -> "Unarchive"
        toEnd && conv.pinned -> "Unpin"
        toEnd -> "Pin"
        // A left swipe in archived mode matches the EndToStart branch, which passes false.
        archivedMode -> "Unarchive"
        else -> "Archive"
      }
      val icon = when {
        toEnd && archivedMode -> Icons.Outlined.Unarchive
        toEnd -> Icons.Outlined.PushPin
        archivedMode -> Icons.Outlined.Unarchive
        else -> Icons.Outlined.Archive
      }
      val bg by animateColorAsState(
        if (state.targetValue == SwipeToDismissBoxValue.Settled) c.chip else c.accent,
        label = "swipe",
      )
      Row(
        Modifier.fillMaxSize().padding(vertical = 4.dp)
          .clip(RoundedCornerShape(PipTheme.style.cornerLarge))
          .background(bg).padding(horizontal = 22.dp),
        horizontalArrangement = if (toEnd) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The icon has no content description, because the Text beside it carries the label.
        Icon(icon, null, tint = c.accentFg)
        Spacer(Modifier.width(8.dp))
        Text(label, style = PipType.label, color = c.accentFg)
      }
    },
  ) { Box(Modifier.background(c.bg)) { content() } }
}

/** A hairline section heading: LABEL ─────── */
@Composable
internal fun SectionRule(text: String) {
  val c = PipTheme.colors
  // Theme style decides the case, so callers pass normal-case text.
  val label = if (PipTheme.style.labelUppercase) text.uppercase() else text
  Row(
    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(label, style = PipType.label, color = c.muted)
    Spacer(Modifier.width(10.dp))
    // The weighted spacer stretches to fill the rest of the row, drawing a 1dp line at 40% of the
    // line colour.
    Spacer(Modifier.weight(1f).height(1.dp).background(c.line.copy(alpha = 0.4f)))
  }
}

/** Banner at the top of the chat list when an update is ready to install. */
@Composable
private fun UpdateBanner(version: String, onClick: () -> Unit) {
  val c = PipTheme.colors
  val s = PipTheme.style
  // The outer padding acts as a margin. Clip comes before background and clickable, so the tint
  // and ripple follow the rounded corners, and the inner padding keeps the whole tinted area
  // tappable.
  Row(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 12.dp, vertical = 6.dp)
      .clip(RoundedCornerShape(s.cornerSmall))
      .background(c.accent.copy(alpha = 0.18f))
      .clickable(onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(Icons.Outlined.SystemUpdate, null, Modifier.size(20.dp), tint = c.accent)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Text(
        if (s.labelUppercase) "UPDATE READY" else "Update ready",
        style = PipType.label,
        color = c.accent,
      )
      // The version string is shown exactly as passed in.
      Text("Pip $version · tap to install", style = PipType.small, color = c.fg)
    }
  }
}

/** Quiet secluded-entry row (archived/hidden) — a list row, not a badge. */
@Composable
private fun FooterRow(icon: ImageVector, text: String, onClick: () -> Unit) {
  val c = PipTheme.colors
  // Clickable comes before padding, so the full padded row responds to taps.
  Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(icon, null, Modifier.size(18.dp), tint = c.muted)
    Spacer(Modifier.width(10.dp))
    Text(text, style = PipType.small, color = c.muted)
  }
}

/** Designed empty state — explains + points to the next action. */
@Composable
private fun EmptyState(archived: Boolean) {
  val c = PipTheme.colors
  val style = PipTheme.style
  Column(
    Modifier.fillMaxSize().padding(32.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Two flags give four titles: uppercase or normal, for archived or main mode.
    Text(
      if (style.uppercaseTitles) { if (archived) "NOTHING ARCHIVED" else "NO CHATS YET" } else if (archived) "Nothing archived" else "No chats yet",
      style = PipType.title,
      color = c.fg,
    )
    Spacer(Modifier.height(8.dp))
    // The hint points to the swipe-left archive action or to compose and scan, matching the mode.
    Text(
      if (archived) "Swipe a chat left to tuck it away here."
      else "Tap the pencil to find someone by their handle, or scan their code.",
      style = PipType.body,
      color = c.muted,
      textAlign = TextAlign.Center,
    )
  }
}

/** Shimmering placeholder rows on first load — no spinner, no blank. */
@Composable
private fun SkeletonList() {
  val c = PipTheme.colors
  val transition = rememberInfiniteTransition(label = "shimmer")
  // Alpha runs from 0.25 to 0.6 over 900ms and then back, repeating for as long as the skeleton is
  // shown.
  val a by transition.animateFloat(
    0.25f, 0.6f,
    infiniteRepeatable(
      tween(900, easing = LinearEasing),
      RepeatMode.Reverse,
    ),
    label = "a",
  )
  Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 14.dp)) {
    // Seven placeholder rows whose alpha pulses together.
    repeat(7) {
      Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp).alpha(a),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(c.chip))
        Spacer(Modifier.width(12.dp))
        Column {
          // Title widths vary by index: 0 gives 120dp, 3 gives 171dp, and 4 wraps to 128dp because
          // 68 % 60 is 8.
          Box(Modifier.width((120 + (it * 17) % 60).dp).height(14.dp).clip(RoundedCornerShape(4.dp)).background(c.chip))
          Spacer(Modifier.height(8.dp))
          Box(Modifier.width(220.dp).height(11.dp).clip(RoundedCornerShape(4.dp)).background(c.chip))
        }
      }
    }
  }
}

@Composable
fun ConversationRow(conv: Conversation, onClick: () -> Unit) {
  val c = PipTheme.colors
  val style = PipTheme.style
  // outlineAll takes precedence over GLASS, giving 12dp. Otherwise GLASS gives 16dp and every
  // other style gives 4dp.
  val rowRadius = if (style.outlineAll) 12.dp else if (style.rowStyle == RowStyle.GLASS) 16.dp else 4.dp
  val rowShape = RoundedCornerShape(rowRadius)
  val unread = conv.unread > 0
  // CARD and GLASS draw a filled, bordered surface. DASHED and RULE only draw a line along the
  // bottom edge, and PLAIN adds nothing.
  val rowMod = when (style.rowStyle) {
    // Bottom padding comes first, so the gap lies outside the shadow and clip. The shadow is
    // applied before clipping so it is not cut off.
    RowStyle.CARD -> Modifier
      .padding(bottom = if (style.outlineAll) 8.dp else 5.dp)
      .then(if (style.outlineAll) Modifier.hardShadow(4.dp, shape = rowShape) else Modifier)
      .clip(rowShape)
      .background(if (style.outlineAll) c.input else if (unread) c.surface else c.bubbleThem)
      .border(if (style.outlineAll) 3.dp else 1.5.dp, if (unread && !style.outlineAll) c.fg.copy(alpha = 0.55f) else c.line, rowShape)
    // Unread rows use the bubbleMe colour and read rows use bubbleThem, with the same 1dp border
    // either way.
    RowStyle.GLASS -> Modifier
      .padding(bottom = 5.dp)
      .clip(rowShape)
      .background(if (unread) c.bubbleMe else c.bubbleThem)
      .border(1.dp, c.line, rowShape)
    RowStyle.DASHED -> Modifier.drawBehind {
      // The dash intervals are raw pixels, 6 on and 6 off, unlike the dp stroke width.
      drawLine(c.line.copy(alpha = 0.35f), Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
    }
    RowStyle.RULE -> Modifier.drawBehind {
      drawLine(c.line, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 2.dp.toPx())
    }
    RowStyle.PLAIN -> Modifier
  }
  Row(
    rowMod
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 10.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Avatar(conv.avatar, members = conv.memberAvatars)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // weight with fill = false lets the title shrink and ellipsize only when the icons and
        // time need the space.
        Text(
          conv.title,
          style = PipType.name,
          color = c.fg,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f, fill = false),
        )
        if (conv.pinned) {
          Icon(Icons.Outlined.PushPin, "pinned", Modifier.padding(start = 4.dp).size(14.dp), tint = c.muted)
        }
        if (conv.muted) {
          Icon(Icons.Outlined.NotificationsOff, "muted", Modifier.padding(start = 4.dp).size(14.dp), tint = c.muted)
        }
        // A positive disappearSeconds marks the chat with a timer icon; zero or less shows none.
        if (conv.disappearSeconds > 0) {
          Icon(Icons.Outlined.Timer, "disappearing", Modifier.padding(start = 4.dp).size(14.dp), tint = c.muted)
        }
        // This weighted spacer pushes the time to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
          relativeTime(conv.lastAt),
          style = PipType.label,
          color = if (unread) c.accent else c.muted,
        )
      }
      // Prefix the preview with the sender's name when there is one.
      val preview = conv.lastPreview
      // A sender named X with preview "ok" gives "X: ok". A blank preview is replaced with a
      // single space.
      val line = buildString {
        conv.lastSenderName?.let { append(it).append(": ") }
        append(preview.ifBlank { " " })
      }
      // verifiedChanged overrides the unread colour, painting the preview in accent.
      val changed = conv.verifiedChanged
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Unread: a dot before the preview, which is also set in bold.
        if (unread) Box(Modifier.padding(end = 6.dp).size(7.dp).clip(CircleShape).background(c.accent))
        Text(
          line,
          style = PipType.small.copy(fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal),
          color = when { changed -> c.accent; unread -> c.fg; else -> c.muted },
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f),
        )
        if (unread) {
          // Shows the unread count to the right of the preview.
          Badge(conv.unread, Modifier.padding(start = 8.dp))
        }
      }
    }
  }
}
