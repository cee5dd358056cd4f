/*
 * Holds ready-made composable lambdas for the calls tab: an empty-state layout, a clear-history
 * label and icons for audio calls, video calls and deleting a call. Each lambda is built once,
 * when the object is first used, so every caller passing one as a slot gets the same instance. The
 * empty-state column places the shared circle icon inside a Surface, and the receiver types fix
 * where each lambda fits: ColumnScope for a column-based container, RowScope for a row-based slot
 * such as a button, plain for icon slots.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoOnBlueContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextMuted
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject

/**
 * Keeping these in an object stops a new lambda from being made on each recomposition. The lambdas
 * capture only constants and theme colours, so sharing them is stateless.
 */
internal object CallsTabPieces {

    // ── Lambda cached – empty state Surface content ───────────────────────

    val emptyCallsIcon: @Composable (() -> Unit) = { Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center,
            content = {
                Icon(
                    imageVector = Icons.Default.Call,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = bentoPrimary
                )
            }
        ) }


    // ── Lambda cached – empty state Card content ──────────────────────────

    val emptyCallsContent: @Composable (ColumnScope.() -> Unit) = { Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                Surface(
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    color = bentoLightContainer,
                    content = emptyCallsIcon
                )

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = "Nenhuma chamada recente",
                    color = bentoTextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = "As suas chamadas de áudio e vídeo aparecerão aqui.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = bentoTextSecondary,
                    fontSize = 13.sp
                )
            }
        ) }


    // ── Lambda cached – clear button text ─────────────────────────────────

    val clearHistoryText: @Composable (RowScope.() -> Unit) = { Text(
            text = "Limpar",
            color = bentoTextMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        ) }


    // ── Lambda cached – audio call icon ───────────────────────────────────

    val audioCallIcon: @Composable (() -> Unit) = @Composable {
        // The content description is read by accessibility services, unlike the empty-state icon,
        // whose null description makes it decorative. The bentoPrimary tint matches that
        // empty-state icon, linking audio calls to the tab's main colour.
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Chamada de Áudio",
            modifier = Modifier.size(20.dp),
            tint = bentoPrimary
        )
    }


    // ── Lambda cached – video call icon ───────────────────────────────────

    val videoCallIcon: @Composable (() -> Unit) = @Composable {
        // The same 20dp size as the audio icon keeps call rows aligned. The Videocam image and
        // bentoOnBlueContainer tint set it apart from audio calls.
        Icon(
            imageVector = Icons.Default.Videocam,
            contentDescription = "Chamada de Vídeo",
            modifier = Modifier.size(20.dp),
            tint = bentoOnBlueContainer
        )
    }


    // ── Lambda cached – delete call icon ──────────────────────────────────

    val deleteCallIcon: @Composable (() -> Unit) = @Composable {
        // At 19dp it is one dp smaller than the call-type icons. The redCallReject tint marks
        // deleting as destructive. The description names the action for screen readers, since the
        // icon has no visible label.
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Apagar chamada",
            modifier = Modifier.size(19.dp),
            tint = redCallReject
        )
    }


}
