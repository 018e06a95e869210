package com.jaltaren.happymoments.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.jaltaren.happymoments.data.MomentEntity
import com.jaltaren.happymoments.viewmodel.MomentState

@Preview
@Composable
fun AddMomentDialogSample9() {
    // Unlike the other samples, an entity is passed as userBehaviorAtEdit, repeating the state's
    // image and event so both agree. Both dates read the clock, so they change between renders.
    AddMomentDialog(
        momentState   = MomentState(
            selectedImageUri  = "drawable:m6",
            eventText         = "Editing this memory \u270F\uFE0F",
            isAddingMoment    = true,
            userBehaviorAtEdit = MomentEntity(
                id            = 1,
                image         = "drawable:m6",
                event         = "Editing this memory \u270F\uFE0F",
                createdAtDate = System.currentTimeMillis(),
                addedAtDate   = System.currentTimeMillis(),
                city          = "Berlin"
            )
        ),
        onSubmitEvent = {}
    )
}
