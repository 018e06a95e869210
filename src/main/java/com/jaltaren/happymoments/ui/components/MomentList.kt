/*
 * Lays out moments in an adaptive staggered grid of swipeable cards and turns each swipe into an
 * action without ever dismissing a card. A start-to-end swipe calls onEdit at once. An
 * end-to-start swipe only stores the moment in the remembered momentToDelete state, which
 * MomentList reads to show a confirmation dialog that calls onDelete. The grid's key, content type
 * and span callbacks are small function classes that index into the same list the item count comes
 * from. While enabled is false the grid does not scroll and swipes trigger nothing.
 */
package com.jaltaren.happymoments.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jaltaren.happymoments.R
import com.jaltaren.happymoments.data.MomentEntity

/**
 * Staggered grid of swipeable moment cards. A swipe end to start only asks to confirm; onDelete
 * is called once the user confirms.
 */
@Composable
fun MomentList(
    moments: List<MomentEntity>,
    onDelete: (MomentEntity) -> Unit,
    onEdit: (MomentEntity) -> Unit,
    onSelect: (MomentEntity) -> Unit,
    enabled: Boolean
) {
    // Shared with every item's content: an item writes a moment here on an end-to-start swipe and
    // the dialog below reads it, with null meaning no dialog. Held with remember, it lasts across
    // recompositions but not across activity recreation.
    val momentToDelete = remember { mutableStateOf<MomentEntity?>(null) }
    // Built again on each recomposition, so it captures the current list, enabled flag and
    // callbacks.
    val itemContent = MomentListItemContent(moments, enabled, onEdit, momentToDelete, onSelect)

    // Adaptive(160.dp) fits as many columns of at least 160 dp as the width allows. For 360 dp
    // minus 16 dp of padding, (344 + 8) / (160 + 8) gives 2 columns; for 600 dp it gives 3.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Adaptive(160.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalItemSpacing = 8.dp,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        userScrollEnabled = enabled
    ) {
        // Keys come from each moment's id, so a card keeps its remembered swipe state when moments
        // before it are added or removed; every item takes a single lane.
        items(
            count = moments.size,
            key = MomentListKeyFunction({ it.id }, moments),
            contentType = MomentListContentTypeFunction(moments),
            span = MomentListSpanFunction({ StaggeredGridItemSpan.SingleLane }, moments),
            itemContent = { index -> itemContent(this, index) }
        )
    }

    // Cancel and a dismiss request, such as back or a tap outside, only clear the pending moment,
    // which closes the dialog. Only confirm calls onDelete, with the moment captured when the
    // dialog was composed.
    momentToDelete.value?.let { moment ->
        AlertDialog(
            onDismissRequest = { momentToDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    momentToDelete.value = null
                    onDelete(moment)
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { momentToDelete.value = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_moment_question)) },
            text = { Text(moment.note) }
        )
    }
}

/**
 * Shows under the card while it is swiped: edit for start to end, delete for end to start.
 */
@Composable
private fun MomentListSwipeBackground(state: SwipeToDismissBoxState) {
    // Read as state, so the colour, icon and alignment follow the direction the card is being
    // dragged for as long as the gesture lasts.
    val direction = state.dismissDirection
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(
                when (direction) {
                    SwipeToDismissBoxValue.StartToEnd -> MaterialTheme.colorScheme.primaryContainer
                    SwipeToDismissBoxValue.EndToStart -> MaterialTheme.colorScheme.errorContainer
                    SwipeToDismissBoxValue.Settled -> Color.Transparent
                }
            )
            .padding(horizontal = 24.dp),
        contentAlignment = if (direction == SwipeToDismissBoxValue.EndToStart) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // Settled draws no icon, matching its transparent background.
        when (direction) {
            SwipeToDismissBoxValue.StartToEnd -> Icon(Icons.Default.Edit, contentDescription = "Edit")
            SwipeToDismissBoxValue.EndToStart -> Icon(Icons.Default.Delete, contentDescription = "Delete")
            SwipeToDismissBoxValue.Settled -> Unit
        }
    }
}

@Composable
private fun MomentListSwipeContent(
    moment: MomentEntity,
    onClick: (MomentEntity) -> Unit,
    onEdit: (MomentEntity) -> Unit
) {
    // The card's own delete action does nothing here; deleting goes only through the end-to-start
    // swipe and the confirmation dialog.
    MomentCard(moment = moment, onClick = onClick, onDelete = {}, onEdit = onEdit)
}

/**
 * Index must lie within items; the key is recomputed on each call.
 */
private class MomentListKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/**
 * Bounds-checks the index the same way the key and span functions do, and reports null for every
 * item.
 */
private class MomentListContentTypeFunction<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw, even though the result is null.
        items[index]
        // Items share no content type.
        return null
    }
}

/**
 * MomentList passes a rule that gives every moment a single lane, so no card spans the full width.
 */
private class MomentListSpanFunction<T>(
    private val span: (T) -> StaggeredGridItemSpan,
    private val items: List<T>,
) : (Int) -> StaggeredGridItemSpan {
    /**
     * The span comes from the item at index; an out-of-range index throws.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(items[index])
    }
}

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
        // The grid's count is this same list's size, so the index it passes is in range.
        val moment = items[index]
        val state = rememberSwipeToDismissBoxState(
            confirmValueChange = { value ->
                if (enabled) {
                    when (value) {
                        // Editing starts at once, with no confirmation step, unlike deletion
                        // below.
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

        // The background is drawn behind the card and shows as the card slides; tapping the card
        // calls the select callback.
        SwipeToDismissBox(
            state = state,
            backgroundContent = { MomentListSwipeBackground(state) },
            content = { MomentListSwipeContent(moment, onClick, onEdit) },
        )
    }
}
