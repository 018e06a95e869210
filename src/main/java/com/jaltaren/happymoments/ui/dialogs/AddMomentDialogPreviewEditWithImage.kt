package com.jaltaren.happymoments.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.jaltaren.happymoments.data.MomentEntity
import com.jaltaren.happymoments.viewmodel.MomentState

@Preview
@Composable
fun AddMomentDialogPreviewEditWithImage() {
    // Unlike the other previews, an entity is passed as editingMoment, repeating the state's
    // image and note so both agree. Both dates read the clock, so they change between renders.
    AddMomentDialog(
        state         = MomentState(
            imagePath       = "drawable:m6",
            note            = "Editing this memory \u270F\uFE0F",
            showDialog      = true,
            editingMoment   = MomentEntity(
                id            = 1,
                imagePath     = "drawable:m6",
                note          = "Editing this memory \u270F\uFE0F",
                takenAt       = System.currentTimeMillis(),
                savedAt       = System.currentTimeMillis(),
                location      = "Berlin"
            )
        ),
        onEvent       = {}
    )
}
