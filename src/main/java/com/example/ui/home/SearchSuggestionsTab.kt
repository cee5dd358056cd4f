/*
 * Renders a user search screen: a query field, a heading that switches between suggestions and
 * results, and a lazy list of user cards. The list does no filtering here; typed or cleared text
 * goes out through onQueryChange, and the caller passes back the new query and its users. All
 * state is held by the caller except each card's menu flag. In a card, isBlocked and isFollowing
 * choose which controls appear, and every action goes out through a callback instead of changing
 * the user locally.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.example.data.local.UserEntity
import com.example.ui.home.SearchSuggestionsTabPieces as Pieces
import com.example.ui.theme.bentoBg
import com.example.ui.theme.bentoBlueContainer
import com.example.ui.theme.bentoBorder
import com.example.ui.theme.bentoCardBg
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoOnBlueContainer
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextMuted
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary
import com.example.ui.theme.redCallReject

/**
 * The "Sugestões" tab: [users] are the suggestions while [query] is blank and the search results
 * otherwise; each card follows, blocks, calls or opens its user through the callbacks.
 */
@Composable
fun SearchSuggestionsTab(
    users: List<UserEntity>,
    query: String,
    onQueryChange: (String) -> Unit,
    onToggleFollow: (UserEntity) -> Unit,
    onToggleBlock: (UserEntity) -> Unit,
    onStartCall: (UserEntity, Boolean) -> Unit,
    onOpenProfile: (UserEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Built once per composition from the current users and callbacks, then invoked for each list
    // index with the item scope.
    val itemContent = SearchSuggestionsItemContent(users, onToggleFollow, onToggleBlock, onStartCall, onOpenProfile)
    Column(modifier.fillMaxSize().background(bentoBg)) {
        // The clear button depends on isEmpty while the heading depends on isBlank. So a query of
        // "  " shows the clear button under the "Sugestões para você" heading.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = Pieces.searchPlaceholder,
            leadingIcon = Pieces.searchIcon,
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton(onClick = { onQueryChange("") }, content = Pieces.clearSearchIcon) }
            },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        Text(
            if (query.isBlank()) "Sugestões para você" else "Resultados",
            Modifier.padding(horizontal = 20.dp),
            color = bentoTextPrimary,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
        )
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no users this card is the only item, because the items call below then has a
            // count of 0.
            if (users.isEmpty()) item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = bentoCardBg),
                    border = BorderStroke(1.dp, bentoBorder),
                    content = Pieces.noResultsContent,
                )
            }
            // LazyColumn needs every key to be unique, so user ids must not repeat within users.
            // The key lambda reads each id and assumes every element is a UserEntity.
            items(
                users.size,
                key = SearchSuggestionsItemKey({ (it as UserEntity).id }, users),
                contentType = SearchSuggestionsContentType(SearchSuggestionsNullContentType, users),
            ) { itemContent.invoke(this, it) }
        }
    }
}

/** One search/suggestion card; [onCall] takes true for video. A blocked user can't be followed or called. */
@Composable
internal fun UserSearchCard(
    user: UserEntity,
    onFollowToggle: () -> Unit,
    onBlockToggle: () -> Unit,
    onCall: (Boolean) -> Unit,
    onCardClick: () -> Unit,
) {
    // Remembered per card, so each card's menu opens on its own, and the flag resets to false when
    // the card leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    // Clipping before clickable keeps the click ripple inside the same 20dp rounded shape the card
    // draws.
    Card(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).clickable(onClick = onCardClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = bentoCardBg),
        border = BorderStroke(1.dp, bentoBorder),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The light background fills the 48dp circle wherever no image is drawn over it.
                AsyncImage(
                    model = user.avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(bentoLightContainer),
                    contentScale = ContentScale.Crop,
                )
                // Weight 1f gives this column whatever width remains after the avatar, the follow
                // control and the menu. Long text is therefore ellipsized instead of pushing those
                // controls off the card.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    // A blank name falls back to the username, so the card always has a bold first
                    // line.
                    Text(user.name.ifBlank { user.username }, color = bentoTextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("@${user.username}", color = bentoTextSecondary, fontSize = 13.sp)
                    // The bio row appears only when the bio is not blank, and it is cut to one
                    // line.
                    if (user.bio.isNotBlank()) {
                        Text(user.bio, color = bentoTextMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Blocked is checked first: a blocked user shows only this label, even when
                // isFollowing is true.
                if (user.isBlocked) {
                    Text("Bloqueado", color = redCallReject, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                } else if (user.isFollowing) {
                    // Following and not following both call onFollowToggle; only the button style
                    // and label show the current state.
                    OutlinedButton(onClick = onFollowToggle, contentPadding = PaddingValues(horizontal = 12.dp)) { Text("Seguindo", fontSize = 12.sp) }
                } else {
                    Button(
                        onClick = onFollowToggle,
                        colors = ButtonDefaults.buttonColors(containerColor = bentoPrimary),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                    ) { Text("Seguir", fontSize = 12.sp) }
                }
                Box {
                    IconButton(onClick = { menuOpen = true }, content = Pieces.optionsIcon)
                    // The menu's single item shows the current block state: "Desbloquear" when
                    // blocked, otherwise "Bloquear".
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text(if (user.isBlocked) "Desbloquear" else "Bloquear", color = redCallReject) },
                            onClick = {
                                menuOpen = false
                                onBlockToggle()
                            },
                            leadingIcon = Pieces.blockIcon,
                        )
                    }
                }
            }
            // Hiding the call row is what stops a blocked user from being called from this card.
            if (!user.isBlocked) {
                Spacer(Modifier.height(10.dp))
                // Both buttons have weight 1f, so each gets half of the row width after the 10dp
                // gap. For a 300dp row, that is (300 - 10) / 2 = 145dp each.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // This button sends false, which UserSearchCard's contract reads as an audio
                    // call; the button below sends true for video.
                    Button(
                        onClick = { onCall(false) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = bentoLightContainer, contentColor = bentoPrimary),
                        content = Pieces.audioCallButtonContent,
                    )
                    Button(
                        onClick = { onCall(true) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = bentoBlueContainer, contentColor = bentoOnBlueContainer),
                        content = Pieces.videoCallButtonContent,
                    )
                }
            }
        }
    }
}
