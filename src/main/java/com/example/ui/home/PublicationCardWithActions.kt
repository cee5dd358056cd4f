/*
 * Shows one publication as a full-size card with a row of three equal-width outlined buttons below
 * it for edit, comments and delete. Each button and the card's comments link hand the same
 * publication back to the caller, which does any navigation, confirmation or deletion. No state is
 * kept here, so everything shown comes from the parameters.
 */
package com.example.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.local.UserEntity
import com.example.data.remote.PhpPublicationDto
import com.example.ui.theme.bentoBorder
import com.example.ui.theme.bentoPrimary
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.redCallReject

/**
 * currentUser may be null and is passed unchanged to PublicationCard, which decides how a viewer
 * with no user is shown.
 */
@Composable
internal fun PublicationCardWithActions(
    currentUser: UserEntity?,
    publication: PhpPublicationDto,
    onRefresh: () -> Unit,
    onComments: (PhpPublicationDto) -> Unit,
    onOpenProfile: (UserEntity) -> Unit,
    onEdit: (PhpPublicationDto) -> Unit,
    onDelete: (PhpPublicationDto) -> Unit,
) {
    // The 12 dp padding frames the card and the buttons together, and spacedBy puts 10 dp between
    // the card and the button row.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Edit and delete come from the row below, so the card's own owner menu is off. A like,
        // dislike or repost just asks the caller to refresh.
        PublicationCard(
            currentUser = currentUser,
            publication = publication,
            showOwnerMenu = false,
            onChanged = onRefresh,
            onCommentsClick = { onComments(publication) },
            onOpenProfile = onOpenProfile,
            compact = false,
        )
        // Alignment.Top keeps the buttons lined up at their tops if a label wraps onto a second
        // line and makes one button taller.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every button has weight 1f, so they share the width equally. For example, a 336 dp
            // row minus two 8 dp gaps leaves 320 dp, about 106.7 dp per button.
            OutlinedButton(
                onClick = { onEdit(publication) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = bentoPrimary),
                border = BorderStroke(1.dp, bentoPrimary.copy(alpha = 0.45f)),
            ) {
                // The icon has no contentDescription because the text label beside it already
                // names the action.
                Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.publications_edit))
            }
            // Calls onComments just as the card's own comments link does, and uses the neutral
            // border colour instead of a tinted one.
            OutlinedButton(
                onClick = { onComments(publication) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = bentoTextPrimary),
                border = BorderStroke(1.dp, bentoBorder),
            ) {
                Icon(Icons.Default.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.publications_comments))
            }
            // Only reports the publication to onDelete, so the caller must handle any
            // confirmation, the removal and the refresh afterwards.
            OutlinedButton(
                onClick = { onDelete(publication) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = redCallReject),
                border = BorderStroke(1.dp, redCallReject.copy(alpha = 0.45f)),
            ) {
                Icon(Icons.Default.DeleteOutline, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // Uses the general delete string rather than a publications-specific one like the
                // other two labels.
                Text(stringResource(R.string.delete))
            }
        }
    }
}
