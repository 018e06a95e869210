package com.jaltaren.happymoments.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jaltaren.happymoments.data.MomentEntity

/**
 * The moment's card at full width over a dark scrim that covers the whole screen. A tap anywhere
 * calls onDismiss; back is handled by the screen.
 */
@Composable
fun FullscreenMomentOverlay(moment: MomentEntity, onDismiss: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9f))
            .clickable(onClick = onDismiss)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        MomentCard(moment = moment, onClick = { onDismiss() }, onDelete = {}, onEdit = {})
    }
}
