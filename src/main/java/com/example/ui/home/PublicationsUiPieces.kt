/*
 * Holds fixed Compose snippets for the publications screens: icons, labels and button bodies, each
 * kept as a top-level lambda so every caller shares the same instance. Values typed RowScope.() ->
 * Unit fit a Material3 button's content slot and lay out left to right. Plain () -> Unit values
 * fit slots such as icons, titles, placeholders or labels. No value takes arguments or reads
 * state, so each always draws the same text, icon, size and tint. Icons shown next to their own
 * text pass a null contentDescription, while icons that stand alone carry their own spoken label.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject

/**
 * Icon, 8 dp gap, then label, in row order; the 18 dp icon plus 8 dp spacer pattern recurs in the
 * other button bodies below.
 */
internal val sendInChatButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(text = "Enviar em conversa") }

/**
 * Uses the same Repeat glyph as repostIcon, but at 18 dp instead of 16 dp.
 */
internal val postToStoryButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.Repeat, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(text = "Postar no story") }

/**
 * White tint is fixed, so it stays visible only on a dark surface such as a video overlay.
 */
internal val replay10Icon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Replay10, contentDescription = "Voltar 10 segundos", tint = Color.White) }

internal val forward10Icon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Forward10, contentDescription = "Avancar 10 segundos", tint = Color.White) }

/**
 * The Box takes positional modifier and contentAlignment; it wraps the 22 dp icon and centers it
 * only when the caller's constraints make the Box larger than that.
 */
internal val movieBadge: @Composable () -> Unit = { Box(Modifier, Alignment.Center) { Icon(imageVector = Icons.Filled.Movie, contentDescription = null, modifier = Modifier.size(22.dp), tint = bentoPrimary) } }

internal val sortIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Sort, contentDescription = "Ordenar", tint = Color.White) }

internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Fechar", tint = Color.White) }

/**
 * White at 55% alpha makes the hint dimmer than full-white text.
 */
internal val commentPlaceholder: @Composable () -> Unit = { Text(text = "Adicione um comentário...", color = Color.White.copy(alpha = 0.55f)) }

/**
 * Unlike deleteIcon, this is 17 dp and carries a description, since no label is drawn with it.
 */
internal val deleteCommentIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Apagar comentário", modifier = Modifier.size(17.dp), tint = redCallReject) }

internal val likesTitle: @Composable () -> Unit = { Text(text = "Curtidas") }

/**
 * Label only, with no icon, unlike the icon-and-text button bodies above.
 */
internal val closeButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Fechar") }

/**
 * fillMaxWidth is applied before padding, so the 18 dp inset sits inside the full width and
 * TextAlign.Center centers the text across that width.
 */
internal val emptyPublicationsText: @Composable () -> Unit = { Text(text = "Nenhuma publicação ainda", modifier = Modifier.fillMaxWidth().padding(18.dp), color = bentoTextSecondary, textAlign = TextAlign.Center) }

internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Voltar", tint = bentoTextPrimary) }

internal val newPublicationTitle: @Composable () -> Unit = { Text(text = "Nova publicação") }

/**
 * Icon only, with no text or description, placed in a RowScope slot so it can serve as a button
 * body.
 */
internal val photoButtonIcon: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp)) }

internal val videoButtonIcon: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.Videocam, contentDescription = null, modifier = Modifier.size(18.dp)) }

/**
 * Same Send glyph and layout as sendInChatButtonContent, differing only in the label.
 */
internal val publishButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(text = "Publicar") }

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Cancelar") }

/**
 * The small action icons here are 16 dp with null descriptions, unlike the 18 dp icons in button
 * bodies.
 */
internal val commentIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(16.dp)) }

internal val sendLabel: @Composable () -> Unit = { Text(text = "Enviar") }

internal val shareIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(16.dp)) }

internal val repostIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Repeat, contentDescription = null, modifier = Modifier.size(16.dp)) }

internal val deleteLabel: @Composable () -> Unit = { Text(text = "Apagar") }

/**
 * Tinted with the same reject red as deleteCommentIcon, but decorative, with no description.
 */
internal val deleteIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(16.dp), tint = redCallReject) }

/**
 * Same Share glyph as shareIcon, but at button size 18 dp with a trailing label.
 */
internal val shareOtherAppsButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(text = "Outros apps") }
