/*
 * Holds one feed list and its action callbacks so that a lazy list can call this object with an
 * item index and draw that publication as a bordered, rounded card. The list and callbacks are
 * fixed when the object is built, so showing a changed list needs a new instance.
 */
package com.example.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.ui.theme.bentoBorder
import com.example.ui.theme.bentoCardBg

/**
 * Renders the publication card at one index; index must be within items, or the lookup throws.
 */
class PublicationManagerItemContent(
    private val items: List<PhpPublicationDto>,
    private val currentUser: UserEntity,
    private val onRefresh: () -> Unit,
    private val onComments: (PhpPublicationDto) -> Unit,
    private val onOpenProfile: (UserEntity) -> Unit,
    private val onEdit: (PhpPublicationDto) -> Unit,
    private val onDelete: (PhpPublicationDto) -> Unit
) {
    /**
     * Called once per lazy-list item; index selects the publication from items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                        // A negative index or one at or past items.size throws
                        // IndexOutOfBoundsException here, before anything is drawn.
                        val dto = items[index]
                        // Surface clips the card content to its 18dp rounded shape and draws the
                        // 1dp bentoBorder outline along that shape.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(18.dp),
                            color = bentoCardBg,
                            border = BorderStroke(1.dp, bentoBorder)
                        ) {
                            // Every callback goes through unchanged, so the content decides which
                            // actions apply for currentUser.
                            PublicationCardWithActions(currentUser, dto, onRefresh, onComments, onOpenProfile, onEdit, onDelete)
                        }
                    }
}
