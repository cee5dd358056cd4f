/*
 * Renders the tab listing the users the viewer follows. The tab holds no state: it draws whatever
 * `followingList` it is given, so a follow or unfollow shows up only when the caller recomposes it
 * with a new list. A header with the list size and an add button is always shown. Below it comes
 * either an empty-state card or a lazy list of `FollowingUserCard`s. Each card's argument-less
 * callbacks are wrapped so they call the tab's `onToggleFollow(user)` and `onStartCall(user,
 * isVideo)` with that card's user attached.
 */
package com.example.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.local.UserEntity
import com.example.ui.theme.*

@Composable
fun FollowingTab(
    followingList: List<UserEntity>,
    onToggleFollow: (UserEntity) -> Unit,
    onStartCall: (UserEntity, Boolean) -> Unit,
    onGoToSuggestions: () -> Unit
) {
    // Outer column fills the screen and paints the tab background. The header row always comes
    // first, followed by exactly one of the two branches below.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bentoBg)
    ) {
        // Header with title, contact count and add button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Title and count stacked on the left. `SpaceBetween` on the parent row pushes the add
            // button to the far right edge.
            Column {
                Text(
                    text = "Pessoas que Você Segue",
                    color = bentoTextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // The count comes straight from `followingList.size`, so an empty list shows "0
                // contatos para ligar" above the empty-state card.
                Text(
                    text = "${followingList.size} contatos para ligar",
                    color = bentoTextSecondary,
                    fontSize = 13.sp
                )
            }

            // The circular tinted background comes from this `Surface`. The `IconButton` inside
            // draws no container of its own.
            Surface(
                shape = CircleShape,
                color = bentoBlueContainer
            ) {
                // Opens suggestions. The test tag lets UI tests find this button without relying
                // on the icon or its description.
                IconButton(
                    onClick = onGoToSuggestions,
                    modifier = Modifier.testTag("add_following_button")
                ) {
                    Icon(Icons.Outlined.PersonAdd, contentDescription = "Seguir mais pessoas", tint = bentoPrimary)
                }
            }
        }

        // The header is shared by both branches. Only the content below it switches between the
        // empty state and the list.
        if (followingList.isEmpty()) {
            // The box takes the space left under the header and centers the card in it. The 24dp
            // padding keeps the full-width card off the screen edges.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = bentoCardBg),
                    border = BorderStroke(1.dp, bentoBorder)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The 72dp circle minus 18dp of icon padding on each side leaves a 36dp
                        // icon (72 − 2 × 18).
                        Surface(
                            modifier = Modifier.size(72.dp),
                            shape = CircleShape,
                            color = bentoPurpleContainer
                        ) {
                            Icon(
                                Icons.Outlined.GroupAdd,
                                contentDescription = "Seguir pessoas",
                                tint = bentoOnPurpleContainer,
                                modifier = Modifier.padding(18.dp)
                            )
                        }
                        // Spacing between the icon circle and the empty-state title.
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "Você ainda não segue ninguém",
                            color = bentoTextPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The bottom padding of 20dp separates this explanation from the action
                        // button below it.
                        Text(
                            text = "Siga usuários para ver quando estão online e fazer ligações de áudio e vídeo.",
                            color = bentoTextSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 6.dp, bottom = 20.dp)
                        )
                        // Calls the same `onGoToSuggestions` as the header button, so both entry
                        // points lead to the same place. Its test tag differs, so tests can tell
                        // the two apart.
                        Button(
                            onClick = onGoToSuggestions,
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = bentoPrimary),
                            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                            modifier = Modifier.testTag("find_people_button")
                        ) {
                            // Fixed 18dp icon followed by an 8dp gap before the bold label, inside
                            // the button's 20dp/12dp content padding.
                            Icon(Icons.Outlined.Search, contentDescription = "Buscar pessoas", modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("Encontrar pessoas", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        } else {
            // Only the visible cards are composed. `spacedBy(12.dp)` adds gaps between cards only,
            // not before the first card or after the last.
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by `id` ties each item's composition to the user rather than to its
                // position. When an unfollow removes an entry, the remaining cards keep their
                // state instead of shifting it. The lazy list rejects duplicate keys at runtime,
                // so ids must be unique within `followingList`.
                items(followingList, key = { it.id }) { user ->
                    FollowingUserCard(
                        user = user,
                        onUnfollow = { onToggleFollow(user) },
                        onStartCall = { isVideo -> onStartCall(user, isVideo) }
                    )
                }
            }
        }
    }
}

/**
 * Draws one followed user as a card with two rows: identity plus an unfollow button on top, and
 * audio and video call buttons below. It keeps no state. Clicks are forwarded through `onUnfollow`
 * and `onStartCall(isVideo)`, and the list in `FollowingTab` binds these to the specific user.
 */
@Composable
fun FollowingUserCard(
    user: UserEntity,
    onUnfollow: () -> Unit,
    onStartCall: (Boolean) -> Unit
) {
    // Same card shape, colors and 1dp border as the empty-state card, so both branches look alike.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = bentoCardBg),
        border = BorderStroke(1.dp, bentoBorder)
    ) {
        // The 18dp padding applies to both rows, and the 14dp spacer below separates them.
        Column(modifier = Modifier.padding(18.dp)) {
            // Row 1: Avatar + Details + Unfollow toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Profile info left side
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The box takes its size from the 52dp avatar. The online dot is drawn after
                    // the avatar, so it sits on top, and it overrides `TopStart` with its own
                    // `BottomEnd` alignment.
                    Box(contentAlignment = Alignment.TopStart) {
                        // Coil loads `avatarUrl` asynchronously. Until an image is drawn, or if
                        // none is, the circle shows only the light container background.
                        AsyncImage(
                            model = user.avatarUrl,
                            contentDescription = "Avatar de ${user.name}",
                            modifier = Modifier
                                .size(52.dp)
                                .clip(CircleShape)
                                .background(bentoLightContainer),
                            contentScale = ContentScale.Crop
                        )
                        // Online indicator
                        if (user.isOnline) {
                            // Modifier order matters here. The clip and the green fill come first,
                            // then a 2dp border in the card color is drawn over the edge. That
                            // leaves a 10dp green center (14 − 2 × 2) with a ring that visually
                            // separates the dot from the avatar.
                            Box(
                                modifier = Modifier
                                    .size(14.dp)
                                    .clip(CircleShape)
                                    .background(greenAccent)
                                    .border(2.dp, bentoCardBg, CircleShape)
                                    .align(Alignment.BottomEnd)
                            )
                        }
                    }

                    // Fixed gap between the avatar and the text column.
                    Spacer(modifier = Modifier.width(14.dp))

                    // This column lives inside the row weighted `1f`, so its width is whatever the
                    // unfollow button leaves over. Long names and bios are therefore cut to one
                    // line with an ellipsis instead of pushing the button off the card.
                    Column {
                        Text(
                            text = user.name,
                            color = bentoTextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The username gets an `@` prefix and no line limit, unlike the name and
                        // bio.
                        Text(
                            text = "@${user.username}",
                            color = bentoTextSecondary,
                            fontSize = 13.sp
                        )
                        // `isNotBlank` also skips bios made only of whitespace, so no empty muted
                        // line is reserved for them.
                        if (user.bio.isNotBlank()) {
                            Text(
                                text = user.bio,
                                color = bentoTextMuted,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(top = 2.dp)
                            )
                        }
                    }
                }

                // Guarantees at least 8dp between the weighted info block and the unfollow button.
                Spacer(modifier = Modifier.width(8.dp))

                // Unfollow button
                Button(
                    onClick = onUnfollow,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = bentoNeutralContainer,
                        contentColor = bentoTextPrimary
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    modifier = Modifier.testTag("unfollow_button_${user.id}")
                ) {
                    // The label "Seguindo" describes the current state, while clicking it runs
                    // `onUnfollow`. The icon's content description carries the action for
                    // accessibility.
                    Icon(Icons.Filled.PersonRemove, contentDescription = "Deixar de seguir", modifier = Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Seguindo", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Vertical gap between the identity row and the call-button row.
            Spacer(modifier = Modifier.height(14.dp))

            // Row 2: Call capabilities buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Audio call button
                Button(
                    onClick = { onStartCall(false) },
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = bentoLightContainer,
                        contentColor = bentoPrimary
                    ),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp),
                    modifier = Modifier.weight(1f).testTag("audio_call_user_${user.id}")
                ) {
                    // This button passes `false` to `onStartCall`, meaning audio. Both call
                    // buttons use `weight(1f)`, so they split the row width equally after the 10dp
                    // gap. Zero horizontal padding keeps the icon and label centered in each half.
                    Icon(Icons.Outlined.Call, contentDescription = "Chamada de audio", modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Áudio", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }

                // Video call button
                Button(
                    onClick = { onStartCall(true) },
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = bentoBlueContainer,
                        contentColor = bentoOnBlueContainer
                    ),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp),
                    modifier = Modifier.weight(1f).testTag("video_call_user_${user.id}")
                ) {
                    // This button passes `true` to `onStartCall`, meaning video. Its test tag,
                    // like the audio one, includes `user.id`, so each card's buttons can be
                    // targeted individually.
                    Icon(Icons.Outlined.Videocam, contentDescription = "Chamada de vídeo", modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    // The label matches the audio button's weight and size, so the two halves stay
                    // visually balanced.
                    Text("Vídeo", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
            }
        }
    }
}
