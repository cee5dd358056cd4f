/*
 * Holds composable slot lambdas for the main screen's navigation items and call controls. Because
 * each one is stored as a value, callers reuse the same lambda instance rather than building a new
 * one. None of them reads state or takes parameters; what they show is fixed text, icons and
 * sizes. The icon content descriptions repeat the visible label strings, so renaming a label means
 * editing both values to keep the accessibility text in step.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.bentoPrimary

// Stateless composable pieces shared by the main screen: icons and labels of the navigation items.
object MainScreenPieces {
    /**
     * Tinted with the theme's bentoPrimary, unlike the navigation icons, which take the default
     * Icon tint from the surrounding content color. It shows PersonAdd, while suggestionsIcon
     * shows PersonSearch.
     */
    internal val suggestionsBadgeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PersonAdd, "Sugestões", tint = bentoPrimary)
    }
    /**
     * The RowScope receiver lets this be passed straight to slots typed as RowScope content, such
     * as a Material button's content, and it can only be invoked inside a RowScope.
     */
    internal val authorizeButtonText: @Composable RowScope.() -> Unit = {
        Text("Autorizar", fontSize = 12.sp)
    }
    internal val homeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Home, "Inicio")
    }
    internal val homeLabel: @Composable () -> Unit = {
        Text("Inicio", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val videosIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SmartDisplay, "Videos")
    }
    internal val videosLabel: @Composable () -> Unit = {
        Text("Videos", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val callsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Call, "Chamadas")
    }
    internal val callsLabel: @Composable () -> Unit = {
        Text("Chamadas", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    /**
     * This is the only lambda here with a BoxScope receiver. It fits slots whose content runs
     * inside a Box, and it can't be swapped with the plain () -> Unit icons.
     */
    internal val messagesIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.Chat, "Mensagens")
    }
    internal val messagesLabel: @Composable () -> Unit = {
        Text("Mensagens", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val profileIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, "Perfil")
    }
    internal val profileLabel: @Composable () -> Unit = {
        Text("Perfil", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val suggestionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PersonSearch, "Sugestões")
    }
    internal val suggestionsLabel: @Composable () -> Unit = {
        Text("Sugestões", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val secondaryProfileIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, "Perfil")
    }
    internal val secondaryProfileLabel: @Composable () -> Unit = {
        Text("Perfil", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
    /**
     * Fixed at 20.dp and always white, ignoring the surrounding content color that the other
     * untinted icons here inherit.
     */
    internal val endCallIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.CallEnd,
            "Encerrar chamada",
            Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
