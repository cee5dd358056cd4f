/*
 * Holds fixed composable lambdas for a search suggestions screen: icons for the search field,
 * options and block actions, the inner content of the audio and video call buttons, and a block
 * shown when no users match. Each lambda is a val built once in an object, so callers can hand the
 * same instance to their slots on every recomposition instead of a new one. noResultsContent
 * places noResultsIcon inside a circular surface, so changing that icon also changes the
 * empty-results block. The Portuguese strings are shown to users exactly as written.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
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

import com.example.ui.theme.BentoNeutralContainer
import com.example.ui.theme.BentoOnBlueContainer
import com.example.ui.theme.BentoPrimary
import com.example.ui.theme.BentoTextMuted
import com.example.ui.theme.BentoTextPrimary
import com.example.ui.theme.BentoTextSecondary
import com.example.ui.theme.RedCallReject

/**
 * Because the object is internal, these pieces are reachable only from inside the same module.
 */
internal object SearchSuggestionsTabPieces {

    // Singleton lambdas for SearchSuggestionsTab
    val noResultsIcon: @Composable () -> Unit = {
            Box(modifier = Modifier, contentAlignment = Alignment.Center) {
                                // In noResultsContent this 28dp icon sits in a 64dp circle, which
                                // leaves 18dp on each side. The Box centres it there. It has no
                                // description because the text below it already says the same
                                // thing.
                                Icon(
                                    Icons.Default.SearchOff,
                                    contentDescription = null,
                                            modifier = Modifier.size(28.dp),
                                            tint = BentoTextMuted
            )
            }
    }

    /**
     * Unlike the other search icons, this one has a spoken description, because the clear button
     * has no visible text. It has no size, so it uses the default icon size.
     */
    val clearSearchIcon: @Composable () -> Unit = {
                        Icon(
                            Icons.Default.Clear,
                            "Limpar busca",
                            tint = BentoTextMuted,
                                        )
    }

    /**
     * Text colour and size are set here, so the placeholder does not take them from the field that
     * hosts it.
     */
    val searchPlaceholder: @Composable () -> Unit = {
                    Text("Buscar nome ou @usuario...", color = BentoTextMuted, fontSize = 14.sp)
    }

    val searchIcon: @Composable () -> Unit = {
                    Icon(Icons.Default.Search, null, tint = BentoPrimary)
    }

    val optionsIcon: @Composable () -> Unit = {
                        Icon(Icons.Default.MoreVert, "Opções", tint = BentoTextMuted)
    }

    /**
     * There is no content description, so screen readers need a label from the element that shows
     * this icon.
     */
    val blockIcon: @Composable () -> Unit = {
                                        Icon(Icons.Default.Block, null, tint = RedCallReject)
    }

    /**
     * The RowScope receiver fits a Row-based slot, such as a button's content. The Text sets no
     * colour, so the label takes the content colour of the enclosing button.
     */
    val audioCallButtonContent: @Composable RowScope.() -> Unit = {
                Icon(
                    Icons.Default.Call,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                                tint = BentoPrimary
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    "Áudio",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                                )
    }

    /**
     * This has the same 16dp icon, 6dp gap and 12sp label as audioCallButtonContent. Only the
     * icon, its tint and the text differ, so change both together to keep the buttons aligned.
     */
    val videoCallButtonContent: @Composable RowScope.() -> Unit = {
                Icon(
                    Icons.Default.Videocam,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                                tint = BentoOnBlueContainer
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    "Vídeo",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                                )
    }

    /**
     * This runs in the caller's ColumnScope but still builds its own Column. That inner Column
     * gives the content full width and 28dp of padding on every side.
     */
    val noResultsContent: @Composable ColumnScope.() -> Unit = {
            Column(
                modifier =
                Modifier.fillMaxWidth()
                        .padding(28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The circle's colour comes from this Surface, and the icon inside it is the
                // shared noResultsIcon.
                Surface(
                    modifier = Modifier.size(64.dp),
                    shape = CircleShape,
                    color = BentoNeutralContainer,
                    content = noResultsIcon,
                )
                // This 14dp gap separates the circle from the heading. The subtitle adds its own
                // 4dp top padding below the heading.
                Spacer(Modifier.height(14.dp))
                Text("Nenhum usuário encontrado", color = BentoTextPrimary, fontWeight = FontWeight.Bold, fontSize =  17.sp)
                Text(
                    "Tente buscar por outro nome ou username.",
                    modifier = Modifier.padding(top = 4.dp),
                    color = BentoTextSecondary,
                    fontSize = 13.sp,
                )
            }
    }
}
