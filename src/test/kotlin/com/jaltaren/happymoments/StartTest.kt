/*
 * Tests what the app shows and does after start(). The demo moments are listed in stored order
 * with a shared date line, and unreferenced img_ files are removed. Coil also gets its image
 * loader from the app context.
 */
package com.jaltaren.happymoments

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import coil.Coil
import com.jaltaren.happymoments.data.MomentEntity
import com.jaltaren.happymoments.utils.formatDate
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun listsTheDemoMomentsNewestFirst() {
        start()
        compose.onNodeWithText("Happy Moments").assertIsDisplayed()
        val notes = listOf(R.string.delete_me, R.string.edit_me, R.string.fullsize_me).map { context.getString(it) }
        notes.forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // Stored rows come back in the same delete, edit, fullsize order as shown.
        assertEquals(notes, rows().map { it.note })
        val takenLine = context.getString(R.string.taken, formatDate(context, rows()[0].takenAt))
        // A count of three means all three demo moments format to the same taken line as the first
        // row.
        compose.onAllNodesWithText(takenLine).assertCountEquals(3)
    }

    @Test
    fun startDeletesOnlyTheImgFilesThatNoMomentUses() {
        start()
        val used = File(context.filesDir, "img_used").apply { writeText("used") }
        val unused = File(context.filesDir, "img_unused").apply { writeText("unused") }
        runBlocking { dao().upsert(MomentEntity(imagePath = used.absolutePath, note = "Mine", takenAt = 1)) }
        // The second start removes img_unused but keeps img_used, because a stored moment
        // references its path.
        start()
        assertTrue(used.exists())
        assertFalse(unused.exists())
    }

    @Test
    fun coilUsesTheAppsImageLoader() {
        start()
        assertTrue(context is HappyMomentsApp)
        // The !! fails the test if the loader has no disk cache.
        assertEquals("image_cache", Coil.imageLoader(context).diskCache!!.directory.name)
    }
}
