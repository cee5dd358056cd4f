/*
 * Renders one selectable user row for a mention list: a translucent white surface with 18dp
 * rounded corners shows the user's name, and a click runs an InsertMentionAction bound to that
 * user and the shared text state.
 */
package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.local.UserEntity

internal class UserItemContent(
    private val items: List<UserEntity>,
    private val text: MutableState<String>
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        val user = items[index]
        val containerColor = Color.White.copy(alpha = 0.1f)
        val rowShape = RoundedCornerShape(18.dp)
        // Keyed on user, so the click action follows whichever user is now at this index.
        val onSelectUser = remember(user) {
            InsertMentionAction(user, text)
        }
        Surface(
            onClick = onSelectUser,
            shape = rowShape,
            color = containerColor
        ) {
            UserNameContent(user)
        }
    }
}
