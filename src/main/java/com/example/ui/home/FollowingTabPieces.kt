/*
 * Holds the reusable icon and label slot content for the following tab as composable lambdas in
 * one object. Each val is a single lambda instance, created once when the object initializes, so
 * callers can pass the same slot each time. The vals typed with a RowScope receiver fit the row
 * content slots of Material3 buttons, where the Row lays out their icon, spacer and text.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PeopleOutline
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.bentoOnBlueContainer
import com.example.ui.theme.bentoOnPurpleContainer
import com.example.ui.theme.bentoPrimary

internal object FollowingTabPieces {
    /**
     * This icon keeps a content description because no text is placed beside it here. The other
     * icons pass null and rely on their adjacent Text for accessibility.
     */
    internal val findMoreUsersIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = "Buscar mais usuários",
            modifier = Modifier.size(20.dp),
            tint = bentoOnBlueContainer
        )
    }
    /**
     * The Box has no size of its own, so centering only matters when a parent forces a minimum
     * size larger than the 32 dp icon.
     */
    internal val emptyFollowingIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.PeopleOutline,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = bentoOnPurpleContainer
            )
        }
    }
    /**
     * The 8 dp spacer gives a wider gap than the 6 dp used by the call buttons.
     */
    internal val searchSuggestionsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Buscar Sugestões", fontWeight = FontWeight.SemiBold)
    }
    /**
     * Unlike the other row slots, this one is text only, at 12 sp.
     */
    internal val followingButtonText: @Composable RowScope.() -> Unit = {
        Text("Seguindo", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
    /**
     * Audio and video share the same layout, 18 dp icon, 6 dp gap and 13 sp text, and differ only
     * in icon, tint and label.
     */
    internal val audioCallButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = bentoPrimary
        )
        Spacer(Modifier.width(6.dp))
        Text("Áudio", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    internal val videoCallButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Videocam,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = bentoOnBlueContainer
        )
        Spacer(Modifier.width(6.dp))
        Text("Vídeo", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
