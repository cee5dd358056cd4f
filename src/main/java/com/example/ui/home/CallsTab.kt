/*
 * Renders the Calls tab: a header with the entry count and a clear-all button, then either an
 * empty-state card or a lazy list of call rows, plus two dialogs driven by local state. detailId
 * picks which entry's detail dialog is shown, and confirmClear shows the clear-history
 * confirmation. Every change goes up through callbacks: callBack turns a history entry into a
 * UserEntity for onStartCall, and deletions call onDeleteHistoryItem or onDeleteHistory.
 * callStatusLabel maps the stored status strings to the labels shown in both the row and the
 * dialog.
 */
package com.example.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.local.CallHistoryEntity
import com.example.data.local.UserEntity
import com.example.ui.call.formatCallDuration
import com.example.ui.theme.bentoBg
import com.example.ui.theme.bentoBorder
import com.example.ui.theme.bentoCardBg
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.greenAccent
import com.example.ui.theme.redCallReject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The call history as MainScreen hands it on (newest first): each call with its direction, status,
 * type, time and duration, calling back by audio or video, deleting one entry or all. A tapped entry,
 * or the one [callIdToOpenDetail] names, opens in a dialog.
 */
@Composable
fun CallsTab(
    callLogs: List<CallHistoryEntity>,
    onStartCall: (UserEntity, Boolean) -> Unit,
    onDeleteHistory: () -> Unit,
    onDeleteHistoryItem: (CallHistoryEntity) -> Unit,
    callIdToOpenDetail: Long? = null,
    onCallDetailConsumed: () -> Unit = {},
) {
    // Holds the id of the entry whose dialog is open, and null means no dialog. It uses remember,
    // not rememberSaveable, so a configuration change closes the dialog.
    var detailId by remember { mutableStateOf<Long?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    // Rebuilds the other party as a UserEntity from the history fields alone, with email set to an
    // empty string, so a call back needs no user lookup.
    val callBack = { entry: CallHistoryEntity, video: Boolean ->
        onStartCall(UserEntity(id = entry.callerId, username = entry.callerUsername, name = entry.callerName, email = "", avatarUrl = entry.callerAvatar), video)
    }
    // Runs each time callIdToOpenDetail changes. It copies the id into detailId, then calls
    // onCallDetailConsumed so the caller can clear its request. If the id matches no entry in
    // callLogs, no dialog shows, but detailId keeps the id until something resets it.
    LaunchedEffect(callIdToOpenDetail) {
        if (callIdToOpenDetail != null) {
            detailId = callIdToOpenDetail
            onCallDetailConsumed()
        }
    }

    Column(Modifier.fillMaxSize().background(bentoBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Chamadas", color = bentoTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("${callLogs.size} chamadas recentes", color = bentoTextSecondary, fontSize = 13.sp)
            }
            // The clear-all button appears only when there is something to clear, and it opens the
            // confirmation dialog rather than deleting directly.
            if (callLogs.isNotEmpty()) TextButton(onClick = { confirmClear = true }, content = CallsTabPieces.clearHistoryText)
        }
        if (callLogs.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = bentoCardBg),
                border = BorderStroke(1.dp, bentoBorder),
                content = CallsTabPieces.emptyCallsContent,
            )
        } else {
            LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by entry id, so inserts and deletions keep each row tied to its
                // entry rather than to its index.
                items(callLogs, key = { it.id }) { entry ->
                    CallLogRow(entry, { detailId = entry.id }, { callBack(entry, it) }, { onDeleteHistoryItem(entry) })
                }
            }
        }
    }

    // The open id is looked up in the current list on every recomposition. If that entry is
    // deleted, the dialog disappears even though detailId still holds its id.
    callLogs.firstOrNull { it.id == detailId }?.let { entry ->
        AlertDialog(
            onDismissRequest = { detailId = null },
            title = { Text(entry.callerName) },
            text = {
                Column {
                    if (entry.callerUsername.isNotBlank()) Text("@${entry.callerUsername}")
                    // Any callType other than VIDEO, unknown values included, is shown as audio.
                    Text("${callStatusLabel(entry.status)} · ${if (entry.callType == "VIDEO") "Vídeo" else "Áudio"}")
                    // Date takes the timestamp as epoch milliseconds, and the date is formatted
                    // with the full year in the device's default locale.
                    Text(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(entry.timestamp)))
                    Text("Duração: ${formatCallDuration(entry.durationSeconds)}")
                    Row {
                        // Each action clears detailId before running its callback, so the dialog
                        // closes whatever the callback then does.
                        IconButton(onClick = { detailId = null; callBack(entry, false) }, content = CallsTabPieces.audioCallIcon)
                        IconButton(onClick = { detailId = null; callBack(entry, true) }, content = CallsTabPieces.videoCallIcon)
                        IconButton(onClick = { detailId = null; onDeleteHistoryItem(entry) }, content = CallsTabPieces.deleteCallIcon)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { detailId = null }) { Text("Fechar") } },
        )
    }
    // Only the confirm button runs onDeleteHistory. Dismissing the dialog or pressing Cancel just
    // hides it.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Limpar histórico?") },
            text = { Text("Todas as chamadas serão apagadas do histórico.") },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; onDeleteHistory() }) { Text("Limpar tudo", color = redCallReject) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancelar") } },
        )
    }
}

@Composable
private fun CallLogRow(entry: CallHistoryEntity, onOpen: () -> Unit, onCallBack: (Boolean) -> Unit, onDelete: () -> Unit) {
    // MISSED and REJECTED both count as missed for the red name and icon tint, though each still
    // gets its own icon below.
    val missed = entry.status == "MISSED" || entry.status == "REJECTED"
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = bentoCardBg),
        border = BorderStroke(1.dp, bentoBorder),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(46.dp).clip(CircleShape).background(bentoLightContainer), contentAlignment = Alignment.Center) {
                if (entry.callerAvatar.isNotBlank()) {
                    AsyncImage(entry.callerAvatar, "Avatar de ${entry.callerName}", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // Without an avatar URL, the first letter of the name is shown uppercased. An
                    // empty name leaves the circle blank.
                    Text(entry.callerName.take(1).uppercase(), color = bentoTextPrimary, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(entry.callerName, color = if (missed) redCallReject else bentoTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Picks the arrow by status. ACCEPTED, and any status not listed, falls
                    // through to the received arrow.
                    Icon(
                        when (entry.status) {
                            "OUTGOING" -> Icons.AutoMirrored.Filled.CallMade
                            "MISSED" -> Icons.AutoMirrored.Filled.CallMissed
                            "REJECTED" -> Icons.Default.CallEnd
                            else -> Icons.AutoMirrored.Filled.CallReceived
                        },
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (missed) redCallReject else greenAccent,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("${callStatusLabel(entry.status)} · ${if (entry.callType == "VIDEO") "Vídeo" else "Áudio"}", color = bentoTextSecondary, fontSize = 12.sp)
                }
                // A zero or negative duration is left out, so a missed call shows only its date.
                // For 75 seconds, the line instead ends with a dot and then
                // formatCallDuration(75).
                val duration = if (entry.durationSeconds > 0) " · ${formatCallDuration(entry.durationSeconds)}" else ""
                // Uses a shorter pattern than the dialog, with no year.
                Text(SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(entry.timestamp)) + duration, color = bentoTextSecondary, fontSize = 12.sp)
            }
            // Audio passes false and video passes true, the same Boolean that onStartCall receives
            // through callBack.
            IconButton(onClick = { onCallBack(false) }, content = CallsTabPieces.audioCallIcon)
            IconButton(onClick = { onCallBack(true) }, content = CallsTabPieces.videoCallIcon)
            IconButton(onClick = onDelete, content = CallsTabPieces.deleteCallIcon)
        }
    }
}

/** The history statuses as CallRepository and CallViewModel write them. */
internal fun callStatusLabel(status: String): String = when (status) {
    "OUTGOING" -> "Efetuada"
    "ACCEPTED" -> "Recebida"
    "MISSED" -> "Perdida"
    "REJECTED" -> "Recusada"
    else -> status
}
