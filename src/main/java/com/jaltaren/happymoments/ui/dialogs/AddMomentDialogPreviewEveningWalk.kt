/*
 * Previews AddMomentDialog from a fixed MomentState that holds an evening-walk note and image
 * path.
 */
package com.jaltaren.happymoments.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.jaltaren.happymoments.viewmodel.MomentState

@Preview
@Composable
fun AddMomentDialogPreviewEveningWalk() {
    // Passes a null editingMoment and a no-op onEvent, as the coffee preview does.
    AddMomentDialog(
        state         = MomentState(
            imagePath       = "drawable:m5",
            note            = "A quiet evening walk \uD83C\uDF3F",
            showDialog      = true,
            editingMoment   = null
        ),
        onEvent       = {}
    )
}
