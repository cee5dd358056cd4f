/*
 * Draws one entry of a forward-destination list. It looks up the user at the given index, wraps
 * that user's ForwardMessageContent in a full-width rounded surface, and binds the surface's click
 * to onForward for that user.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.UserEntity
import com.example.ui.theme.bentoLightContainer

/** List row for choosing a forward destination; tap runs [onForward] for that user. */
internal class ForwardMessageItemContent(
    private val items: List<UserEntity>,
    private val onForward: (UserEntity) -> Unit,
) {
    /**
     * The index must lie within items, or the lookup below throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entity = items[index]
        Surface(
            onClick = remember(onForward, entity) { { onForward(entity) } },
            modifier =
                Modifier
                    .fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = bentoLightContainer,
        ) {
            ForwardMessageContent(entity)
        }
    }
}
