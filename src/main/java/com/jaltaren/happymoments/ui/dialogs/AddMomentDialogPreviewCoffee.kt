/*
 * Previews AddMomentDialog from a fixed MomentState that holds a coffee note, an image path and no
 * moment under edit.
 */
package com.jaltaren.happymoments.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.jaltaren.happymoments.viewmodel.MomentState

@Preview
@Composable
fun AddMomentDialogPreviewCoffee() {
    // onEvent discards every event, so the shown state never changes.
    AddMomentDialog(
        state         = MomentState(
            imagePath       = "drawable:m7",
            note            = "Coffee with a friend \u2615",
            showDialog      = true,
            editingMoment   = null
        ),
        onEvent       = {}
    )
}
