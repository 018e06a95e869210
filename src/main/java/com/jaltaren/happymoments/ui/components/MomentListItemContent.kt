package com.jaltaren.happymoments.ui.components

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jaltaren.happymoments.data.MomentEntity

/**
 * Renders the swipeable card for items[index]. The index must lie within items.
 */
private class MomentListItemContent(
    private val items: List<MomentEntity>,
    private val enabled: Boolean,
    private val onEdit: (MomentEntity) -> Unit,
    private val momentToDelete: MutableState<MomentEntity?>,
    private val onClick: (MomentEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val moment = items[index]
        val state = rememberSwipeToDismissBoxState(
            confirmValueChange = { value ->
                if (enabled) {
                    when (value) {
                        SwipeToDismissBoxValue.StartToEnd -> onEdit(moment)
                        // Deletion is only requested: the moment is put into shared state, and
                        // nothing is removed here.
                        SwipeToDismissBoxValue.EndToStart -> momentToDelete.value = moment
                        SwipeToDismissBoxValue.Settled -> Unit
                    }
                }
                // The swipe only triggers the action; the item never stays dismissed.
                false
            },
        )

        SwipeToDismissBox(
            state = state,
            backgroundContent = { MomentListSwipeBackground(state) },
            content = { MomentListSwipeContent(moment, onClick, onEdit) },
        )
    }
}
