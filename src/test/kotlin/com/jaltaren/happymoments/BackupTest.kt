/*
 * Drives backup export and import end to end through the activity's menu and the document picker,
 * then checks the zip written and the rows restored. Each test starts a fresh app, which holds
 * three demo moments, and adds real moments with img_ files in filesDir through the DAO.
 * chooseDocument answers the pending picker request with a file in cacheDir, so the export writes
 * there and the import reads from there. The zip checks decode moments.json as a list of
 * BackupMoment and compare entry names.
 */
package com.jaltaren.happymoments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.jaltaren.happymoments.data.MomentEntity
import com.jaltaren.happymoments.utils.BackupManager
import com.jaltaren.happymoments.utils.BackupMoment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class BackupTest : AppTest() {
    private fun zipFile(name: String) = File(context.cacheDir, name)

    /**
     * Answers the activity's latest request for a result with OK and a file URI, and returns that
     * request so its action and extras can be checked.
     */
    private fun chooseDocument(file: File): Intent {
        val request = nextRequest()
        answer(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return request
    }

    @Test
    fun backupHoldsOwnMomentsOnlyAndLoadBackupBringsThemBack() {
        start()
        // Each image is a small text file named after its note, so its entry name and content are
        // known: img_One holds "picture One".
        val own = listOf("One", "Two").mapIndexed { i, note ->
            val image = File(context.filesDir, "img_$note").apply { writeText("picture $note") }
            MomentEntity(imagePath = image.absolutePath, note = note, takenAt = 1_000L + i, location = "Berlin")
        }
        runBlocking { own.forEach { dao().upsert(it) } }
        // Ids are assigned on insert, so they are read back here to tell these rows apart from the
        // restored ones later.
        val saved = rows().filter { it.note in listOf("One", "Two") }
        settle()

        menu("Backup")
        val zip = zipFile("backup.zip")
        val request = chooseDocument(zip)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals(context.getString(R.string.default_backup_filename), request.getStringExtra(Intent.EXTRA_TITLE))
        // The demo rows are left out of both the image entries and moments.json.
        ZipFile(zip).use { z ->
            assertEquals(setOf("moments.json", "images/img_One", "images/img_Two"), z.entries().toList().map { it.name }.toSet())
            val json = z.getInputStream(z.getEntry("moments.json")).reader().readText()
            assertEquals(setOf("One", "Two"), Json.decodeFromString<List<BackupMoment>>(json).map { it.note }.toSet())
        }

        // Both the rows and their image files are removed, so everything checked after the load
        // must come from the zip.
        runBlocking { saved.forEach { dao().delete(it) } }
        own.forEach { File(it.imagePath).delete() }
        menu("Load Backup")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooseDocument(zip).action)
        val restored = rows().filter { it.note in listOf("One", "Two") }
        // id and savedAt are zeroed before comparing; note, takenAt, location and imagePath must
        // match the originals.
        assertEquals(own.map { it.copy(id = 0, savedAt = 0) }.toSet(), restored.map { it.copy(id = 0, savedAt = 0) }.toSet())
        restored.forEach { moment ->
            assertFalse(moment.id in saved.map { it.id })
            // Each restored image file holds the bytes the zip stored for it.
            assertEquals("picture ${moment.note}", File(moment.imagePath).readText())
        }
    }

    @Test
    fun backupWhileSearchingHoldsEveryMomentAndASharedImageOnce() {
        start()
        val shared = File(context.filesDir, "img_Shared").apply { writeText("picture") }
        runBlocking { listOf("One", "Two").forEach { dao().upsert(MomentEntity(imagePath = shared.absolutePath, note = it, takenAt = 1L)) } }
        // Excluding nodes with a set-text action keeps the match on the search button rather than
        // on a text field.
        compose.onNode(hasContentDescription("Search") and hasClickAction() and !hasSetTextAction()).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("One")
        settle()
        menu("Backup")
        val zip = zipFile("shared.zip")
        chooseDocument(zip)
        ZipFile(zip).use { z ->
            assertEquals(listOf("moments.json", "images/img_Shared"), z.entries().toList().map { it.name })
            val json = z.getInputStream(z.getEntry("moments.json")).reader().readText()
            assertEquals(setOf("One", "Two"), Json.decodeFromString<List<BackupMoment>>(json).map { it.note }.toSet())
        }
    }

    @Test
    fun backupOfDemoMomentsOnlyShowsAToastAndWritesNothing() {
        start()
        menu("Backup")
        val zip = zipFile("demo.zip")
        chooseDocument(zip)
        // With only demo moments, the export stops once the document is chosen: it shows a toast
        // and creates no file.
        assertEquals(context.getString(R.string.no_real_moments_to_export), ShadowToast.getTextOfLatestToast())
        assertFalse(zip.exists())
    }

    @Test
    fun loadingAZipWithoutMomentsJsonFailsAndAddsNothing() {
        start()
        val zip = zipFile("other.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("images/img_x")); it.write(1) }
        menu("Load Backup")
        chooseDocument(zip)
        // Loading through the menu leaves just the three demo rows; the direct importBackup call
        // then exposes the error the import raises.
        assertEquals(3, rows().size)
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { BackupManager.importBackup(context, Uri.fromFile(zip), dao()) }
        }
        assertEquals("Backup file is invalid", error.message)
        assertEquals(3, rows().size)
    }
}
