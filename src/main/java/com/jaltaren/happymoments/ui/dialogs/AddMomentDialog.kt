/*
 * Shows a Compose dialog for creating or editing a moment. It keeps no state of its own:
 * everything it shows comes from MomentState, and every user action goes back to the caller as a
 * MomentEvent. Typing in the note field, picking or taking a photo, saving and dismissing all
 * depend on the caller feeding updated state back in. The image area shows a bundled drawable for
 * "drawable:" paths and loads any other non-blank path asynchronously. The photo buttons change
 * layout with orientation, and three previews render the dialog with sample states.
 */
package com.jaltaren.happymoments.ui.dialogs

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jaltaren.happymoments.R
import com.jaltaren.happymoments.data.MomentEntity
import com.jaltaren.happymoments.ui.theme.HappyMomentsTheme
import com.jaltaren.happymoments.viewmodel.MomentEvent
import com.jaltaren.happymoments.viewmodel.MomentState

/**
 * Dialog for both creating and editing a moment, driven only by state and reported through
 * onEvent. Save sends SaveMomentWithLocation with state.location and state.takenAt, or the
 * current time when no time was chosen, so takenAt is never null.
 */
@Composable
fun AddMomentDialog(
    state: MomentState,
    onEvent: (MomentEvent) -> Unit,
    isLandscape: Boolean = false
) {
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current

    // Tapping outside the dialog or pressing back sends HideDialog, the same event as Cancel, so
    // every way of closing goes through the caller.
    AlertDialog(
        onDismissRequest = { onEvent(MomentEvent.HideDialog) },
        confirmButton = {

            Button(
                onClick = {
                    val takenAt = state.takenAt ?: System.currentTimeMillis()

                    Log.d("DIALOG_FINAL", "sending takenAt = $takenAt")

                    onEvent(
                        MomentEvent.SaveMomentWithLocation(
                            state.location,
                            takenAt
                        )
                    )
                }
            ) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    onEvent(MomentEvent.HideDialog)
                }
            ) { Text(stringResource(R.string.cancel)) }
        },
        title = {
            Text(
                text = if (state.editingMoment != null)
                    stringResource(R.string.edit_moment)
                else
                    stringResource(R.string.new_moment)
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The field's text comes from state.note, and each keystroke only sends SetNote.
                // If the caller doesn't return a state with the new note, the typed text won't
                // appear.
                OutlinedTextField(
                    value = state.note,
                    onValueChange = { onEvent(MomentEvent.SetNote(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.description)) }
                )

                Spacer(modifier = Modifier.height(12.dp))

                // The preview and its trailing spacer appear only when imagePath has at least one
                // non-whitespace character. With an empty or blank path, the buttons follow the
                // first spacer directly.
                if (state.imagePath.isNotBlank()) {
                    // "drawable:<key>" paths refer to bundled images instead of files or URIs
                    if (state.imagePath.startsWith("drawable:")) {
                        val key = state.imagePath.removePrefix("drawable:")
                        // Any unrecognised key falls back to the launcher foreground drawable. For
                        // example, "drawable:other" shows that icon instead of failing.
                        val drawableRes = when (key) {
                            "fullscreenme" -> R.drawable.fullme5
                            "editme" -> R.drawable.editme2
                            "deleteme" -> R.drawable.deleteme4
                            else -> R.drawable.ic_launcher_foreground
                        }
                        // Bundled images get a fixed 180dp height and are cropped to fill the full
                        // width, so every drawable takes the same space.
                        Image(
                            painter = painterResource(id = drawableRes),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(180.dp),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Every other non-blank path goes to Coil as the model and loads
                        // asynchronously. Fit keeps the whole image visible, and heightIn caps it
                        // at 400dp so a tall image can't stretch the dialog past that.
                        AsyncImage(
                            model = state.imagePath,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 400.dp),
                            contentScale = ContentScale.Fit
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                }

                // In landscape a single full-width button sends only PickImage, so this layout
                // never sends TakePhoto from the dialog.
                if (isLandscape) {
                    Button(
                        onClick = { onEvent(MomentEvent.PickImage) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.take_photo_or_pick_from_gallery))
                    }
                } else {
                    // In portrait the two buttons take weight 1f each, so they split the row's
                    // width equally with an 8dp gap between them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(
                            onClick = { onEvent(MomentEvent.PickImage) },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(stringResource(R.string.pick_photo))
                        }

                        Button(
                            onClick = { onEvent(MomentEvent.TakePhoto) },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(stringResource(R.string.take_photo))
                        }
                    }
                }
            }
        }
    )
}



/**
 * Uses a note and no imagePath or editingMoment, so the title uses new_moment and no image preview
 * is drawn.
 */
@Preview(name = "Add dialog light", showBackground = true)
@Composable
fun AddMomentDialogPreviewLight() {
    HappyMomentsTheme {
        AddMomentDialog(
            state = MomentState(
                showDialog = true,
                note = "Test moment"
            ),
            onEvent = {}
        )
    }
}

/**
 * Passes only showDialog, so the note field shows MomentState's default note and isLandscape keeps
 * its false default, giving the two-button row.
 */
@Preview(name = "Add dialog dark", showBackground = true)
@Composable
fun AddMomentDialogPreviewDark() {
    HappyMomentsTheme {
        AddMomentDialog(
            state = MomentState(
                showDialog = true
            ),
            onEvent = {}
        )
    }
}

/**
 * A non-null editingMoment switches the title to edit_moment. The field shows state.note
 * ("Existing moment"), not the entity's "Old text", because the dialog reads only state.note.
 */
@Preview(name = "Edit moment dialog", showBackground = true)
@Composable
fun AddMomentDialogPreviewEditMode() {
    HappyMomentsTheme {
        AddMomentDialog(
            state = MomentState(
                showDialog = true,
                note = "Existing moment",
                editingMoment = MomentEntity(
                    id = 1,
                    note = "Old text",
                    imagePath = "",
                    takenAt = System.currentTimeMillis()
                )
            ),
            onEvent = {}
        )
    }
}
