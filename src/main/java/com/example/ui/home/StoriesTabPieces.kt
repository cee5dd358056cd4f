/*
 * Holds fixed pieces of stories-tab UI (icons, titles, labels and button bodies) as composable
 * lambdas kept in one object, so callers pass them into slots instead of writing them inline. Each
 * value is created once when the object is initialised, so every caller gets the same lambda
 * instance. None of them takes arguments or reads state beyond theme colour values, so they can be
 * used in any order and any number of times. Their receiver types decide where they fit: plain
 * ones suit icon, title and label slots, RowScope ones suit button content, and the LazyItemScope
 * one suits a lazy list item.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.InsertLink
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.bentoCardBg
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject

/**
 * Shared composable lambdas used by the stories tab.
 */
object StoriesTabPieces {
    /**
     * Has a non-null content description, so accessibility services announce it; the same holds
     * for every icon here that sets one.
     */
    internal val notificationsIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = "Avisos",
            tint = bentoPrimary
        )
    }

    internal val searchIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Pesquisar",
            tint = bentoPrimary
        )
    }

    /**
     * Uses the same Add image as addStoryIcon, but the two differ in tint, size and description,
     * so editing one leaves the other unchanged.
     */
    internal val createPublicationIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Criar publicacao",
            tint = bentoPrimary
        )
    }

    /**
     * The LazyItemScope receiver lets it be passed straight to an item call of a lazy list; the 40
     * dp top padding places the centred message below the list's top edge.
     */
    internal val noStoriesItem: @Composable (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "Nenhum story ativo", color = bentoTextSecondary)
        }
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, so this text is laid out
     * inside the button's row.
     */
    internal val sendReplyButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Enviar")
    }

    /**
     * Same body as cancelStoryButtonContent but a separate value, so the reply and new-story
     * cancel texts can be changed independently.
     */
    internal val cancelReplyButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    internal val replyStoryTitle: @Composable (() -> Unit) = {
        Text("Responder story")
    }

    internal val replyLabel: @Composable (() -> Unit) = {
        Text("Resposta")
    }

    /**
     * A null description marks the icon as decorative, so screen readers skip it; unlike
     * createPublicationIcon it is tinted bentoCardBg and fixed at 20 dp.
     */
    internal val addStoryIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            tint = bentoCardBg,
            modifier = Modifier.size(20.dp)
        )
    }

    internal val newStoryTitle: @Composable (() -> Unit) = {
        Text(text = "Novo story")
    }

    internal val takePhotoIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.PhotoCamera,
            contentDescription = "Tirar foto",
            tint = bentoPrimary
        )
    }

    internal val recordVideoIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Videocam,
            contentDescription = "Gravar video",
            tint = bentoPrimary
        )
    }

    /**
     * Icon, an 8 dp spacer and the text are placed left to right in the button's row; the text
     * already labels the button, so the icon carries no description.
     */
    internal val publishStoryButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Publicar")
    }

    internal val cancelStoryButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    /**
     * Tinted plain white, as are replyIcon and repostStoryIcon, rather than with a theme colour
     * like the other described icons here.
     */
    internal val closeViewerIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Fechar",
            tint = Color.White
        )
    }

    internal val replyIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Reply,
            contentDescription = "Responder",
            tint = Color.White
        )
    }

    internal val repostStoryIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Repeat,
            contentDescription = "Repostar",
            tint = Color.White
        )
    }

    /**
     * Tinted with redCallReject, which sets delete apart from the white reply and repost actions.
     */
    internal val deleteStoryIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Apagar story",
            tint = redCallReject
        )
    }

    /**
     * Written without parentheses around the function type, which means the same type as the other
     * no-argument values.
     */
    internal val viewersTitle: @Composable () -> Unit = {
        Text(text = "Quem viu", color = bentoTextPrimary, fontWeight = FontWeight.Bold)
    }

    internal val closeViewersButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = "Fechar", fontWeight = FontWeight.Bold)
    }

    /**
     * The count icons set no tint, so Icon falls back to the current content colour wherever they
     * are placed; this heart is 15 dp while the reply and repeat count icons are 16 dp.
     */
    internal val likesCountIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
    }

    internal val repliesCountIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Reply,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val repostsCountIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Repeat,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val viewPublicationLabel: @Composable () -> Unit = {
        Text(text = "Ver publicacao")
    }

    /**
     * Follows the same untinted, undescribed, 16 dp pattern as the reply and repost count icons.
     */
    internal val linkIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.InsertLink,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}
