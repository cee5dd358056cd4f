/*
 * Shows the text of one support chat message. The text comes from supportMessageText, and the mine
 * flag selects the text color.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.remote.PhpSupportChatMessageDto
import com.example.ui.theme.bentoTextPrimary

internal class SupportMessageContent(
    private val msg: PhpSupportChatMessageDto,
    private val mine: Boolean,
) {
    @Composable
    operator fun invoke() {
        val displayText = supportMessageText(msg)
        // The sender's own messages use white text; messages from anyone else use the theme's
        // primary text color.
        val textColor =
            if (mine) {
                Color.White
            } else {
                bentoTextPrimary
            }
        // Padding is 12dp on every side and the font size is fixed at 14sp.
        Text(
            text = displayText,
            modifier = Modifier.padding(12.dp),
            color = textColor,
            fontSize = 14.sp,
        )
    }
}
