/*
 * Composes the row for the user at a given index by passing that user to MiniProfileListRow. An
 * index outside items throws.
 */
package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.local.UserEntity

internal class PublicProfileDialogItemRow(
    private val items: List<UserEntity>
) {

    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        MiniProfileListRow(item)
    }
}
