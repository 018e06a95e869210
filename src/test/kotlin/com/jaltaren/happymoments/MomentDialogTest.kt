/*
 * Exercises adding and editing a moment through the dialog, from the add button through the photo
 * picker or camera to save, and checks the stored rows and img_ files. jpeg writes a small real
 * JPEG into cacheDir, with an optional EXIF DateTimeOriginal, so the app's EXIF reading can be
 * compared with exifTime. saveAndFindStored ties each save to the single row with that note and to
 * the file it owns.
 */
package com.jaltaren.happymoments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.exifinterface.media.ExifInterface
import com.jaltaren.happymoments.data.MomentEntity
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MomentDialogTest : AppTest() {
    /**
     * Parses the EXIF string as local time with the same pattern the app uses, so the expected
     * value holds in any time zone.
     */
    private val exifTime = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2021:06:05 14:30:00")!!.time

    private fun jpeg(exifDate: String?): File {
        val file = File(context.cacheDir, "photo_${System.nanoTime()}.jpg")
        // An all-black 64 by 48 image, written by ImageIO as real JPEG bytes that ExifInterface
        // can add tags to.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
        exifDate?.let {
            // saveAttributes rewrites the file in place, so the copy the app stores must match
            // these tagged bytes.
            ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, it) }.saveAttributes()
        }
        return file
    }

    private fun openNewMoment(note: String) {
        compose.onNodeWithContentDescription("Add Moment").performClick()
        compose.onNodeWithText(context.getString(R.string.new_moment)).assertIsDisplayed()
        // onNode needs exactly one match, so the note must be the only editable field on screen.
        compose.onNode(hasSetTextAction()).performTextInput(note)
    }

    private fun save() {
        compose.onNodeWithText(context.getString(R.string.save)).performClick()
        settle()
    }

    /** Saves the dialog and checks that the moment owns an img_ copy of the photo in filesDir. */
    private fun saveAndFindStored(note: String, photo: File): MomentEntity {
        save()
        val saved = rows().single { it.note == note }
        val file = File(saved.imagePath)
        // The parent check shows the photo was copied into filesDir rather than left at the
        // cacheDir path it was picked from.
        assertEquals(context.filesDir, file.parentFile)
        assertTrue(file.name.startsWith("img_"))
        assertArrayEquals(photo.readBytes(), file.readBytes())
        return saved
    }

    @Test
    fun pickedPhotoIsSavedWithItsExifTimeAndTheNote() {
        start()
        openNewMoment("Picnic")
        compose.onNodeWithText(context.getString(R.string.pick_photo)).performClick()
        val request = nextRequest()
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        val photo = jpeg("2021:06:05 14:30:00")
        answer(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals(exifTime, saveAndFindStored("Picnic", photo).takenAt)
        compose.onNodeWithText("Picnic").assertIsDisplayed()
    }

    @Test
    fun photoWithoutExifIsTakenNow() {
        start()
        openNewMoment("No date")
        compose.onNodeWithText(context.getString(R.string.pick_photo)).performClick()
        // Read before the photo exists, so any takenAt that falls back to the current time later
        // passes the >= check.
        val before = System.currentTimeMillis()
        val photo = jpeg(null)
        answer(nextRequest(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertTrue(saveAndFindStored("No date", photo).takenAt >= before)
    }

    @Test
    fun cancelledPickerAndCancelledDialogSaveNothing() {
        start()
        openNewMoment("Never mind")
        compose.onNodeWithText(context.getString(R.string.pick_photo)).performClick()
        answer(nextRequest(), Activity.RESULT_CANCELED, null)
        // A cancelled picker must leave no img_ copy behind.
        assertTrue(context.filesDir.listFiles()!!.none { it.name.startsWith("img_") })
        compose.onNodeWithText(context.getString(R.string.cancel)).performClick()
        settle()
        compose.onNodeWithText(context.getString(R.string.new_moment)).assertDoesNotExist()
        // Only the three demo moments remain.
        assertEquals(3, rows().size)
    }

    /** The activity is rebuilt while the camera is in front, as a rotation does. */
    @Test
    fun takenPhotoComesThroughTheFileProviderAcrossRecreation() {
        start()
        openNewMoment("Selfie")
        compose.onNodeWithText(context.getString(R.string.take_photo)).performClick()
        val request = nextRequest()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        // The camera gets a FileProvider URI to write into; the test writes the photo there
        // itself, as a camera app would.
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.jaltaren.happymoments.fileprovider", output.authority)
        // Rebuilding between request and result checks that the pending output URI and the open
        // dialog's note survive recreation.
        recreate()
        val photo = jpeg("2021:06:05 14:30:00")
        context.contentResolver.openOutputStream(output)!!.use { it.write(photo.readBytes()) }
        // The camera result carries no data, so the app must read the photo from the output URI it
        // handed out.
        answer(request, Activity.RESULT_OK, null)
        assertEquals(exifTime, saveAndFindStored("Selfie", photo).takenAt)
    }

    @Test
    fun swipingStartToEndEditsTheMomentInPlace() {
        start()
        val editMe = rows().single { it.note == context.getString(R.string.edit_me) }
        // In a left-to-right layout swipeRight is start to end, which opens the edit dialog for
        // that moment.
        compose.onNode(hasClickAction() and hasText(editMe.note)).performTouchInput { swipeRight() }
        settle()
        compose.onNodeWithText(context.getString(R.string.edit_moment)).assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextReplacement("Edited")
        save()
        val edited = rows().single { it.id == editMe.id }
        assertEquals("Edited", edited.note)
        // Editing keeps the same id and image and adds no row.
        assertEquals(editMe.imagePath, edited.imagePath)
        assertEquals(3, rows().size)
    }
}
