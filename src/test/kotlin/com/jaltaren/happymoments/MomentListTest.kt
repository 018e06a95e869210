/*
 * UI tests for the moment list that drive three flows: swipe-to-delete with confirmation, tapping
 * a card to open an overlay, and search filtering. Each test checks the visible Compose nodes and,
 * where data changes, the stored rows and image file. Every test calls start() first, then
 * settle() after each interaction before asserting. The helpers pick a demo card by its note and
 * check which of the three demo notes are shown.
 */
package com.jaltaren.happymoments

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.jaltaren.happymoments.data.MomentEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MomentListTest : AppTest() {
    /**
     * Resolved lazily on first use, in the order delete_me, edit_me, fullsize_me, which the tests
     * index as 0, 1 and 2.
     */
    private val demoNotes by lazy { listOf(R.string.delete_me, R.string.edit_me, R.string.fullsize_me).map { context.getString(it) } }

    /**
     * Requiring a click action narrows the match to the tappable card rather than any other text
     * node with the same note.
     */
    private fun card(note: String) = compose.onNode(hasClickAction() and hasText(note))

    /**
     * Only the three demo notes are checked, and any argument outside them is ignored. For
     * example, assertListed(demoNotes[0]) expects delete_me shown and the other two absent.
     */
    private fun assertListed(vararg notes: String) {
        demoNotes.forEach { note ->
            if (note in notes) compose.onNodeWithText(note).assertIsDisplayed() else compose.onNodeWithText(note).assertDoesNotExist()
        }
    }

    @Test
    fun swipingEndToStartDeletesTheMomentAndItsImageOnlyOnceConfirmed() {
        start()
        val image = File(context.filesDir, "img_mine").apply { writeText("pixels") }
        // A takenAt one minute ahead makes this the newest moment, so it sorts ahead of the demo
        // moments.
        runBlocking { dao().upsert(MomentEntity(imagePath = image.absolutePath, note = "Mine", takenAt = System.currentTimeMillis() + 60_000)) }
        settle()
        card("Mine").performTouchInput { swipeLeft() }
        settle()
        compose.onNodeWithText(context.getString(R.string.delete_moment_question)).assertIsDisplayed()
        // Cancelling must leave both the row and the image file in place, which is checked just
        // below.
        compose.onNodeWithText(context.getString(R.string.cancel)).performClick()
        settle()
        assertTrue(rows().any { it.note == "Mine" } && image.exists())

        card("Mine").performTouchInput { swipeLeft() }
        settle()
        // Only after this confirmation do the row, the file on disk and the card all disappear.
        compose.onNodeWithText(context.getString(R.string.delete)).performClick()
        settle()
        assertTrue(rows().none { it.note == "Mine" })
        assertFalse(image.exists())
        compose.onNodeWithText("Mine").assertDoesNotExist()
    }

    @Test
    fun tappingACardOpensTheOverlayThatBackOrATapCloses() {
        start()
        val note = demoNotes[2]
        card(note).performClick()
        settle()
        // While the overlay is open, the Add Moment and Search controls are hidden.
        compose.onNodeWithContentDescription("Add Moment").assertDoesNotExist()
        compose.onNodeWithContentDescription("Search").assertDoesNotExist()
        // The note appears twice, once on the card and once in the overlay.
        compose.onAllNodesWithText(note).assertCountEquals(2)
        back()
        compose.onNodeWithContentDescription("Add Moment").assertIsDisplayed()
        compose.onAllNodesWithText(note).assertCountEquals(1)

        card(note).performClick()
        settle()
        // Tapping the second of the two matching nodes closes the overlay, leaving one match.
        compose.onAllNodesWithText(note)[1].performClick()
        settle()
        compose.onAllNodesWithText(note).assertCountEquals(1)
    }

    @Test
    fun searchFiltersByNoteUntilClosedOrBlank() {
        start()
        // Excluding nodes with a set-text action keeps the text field from matching, so only the
        // icon button is found.
        val searchIcon = compose.onNode(hasContentDescription("Search") and hasClickAction() and !hasSetTextAction())
        // Lookup happens at each use, so this can be declared before the field exists and later
        // asserted absent.
        val field = compose.onNode(hasSetTextAction())
        fun search(query: String) {
            field.performTextReplacement(query)
            settle()
        }
        searchIcon.performClick()
        search("delete")
        assertListed(demoNotes[0])
        // A blank query filters nothing, so all three demo notes show.
        search("   ")
        assertListed(*demoNotes.toTypedArray())

        search("edit")
        assertListed(demoNotes[1])
        compose.onNodeWithContentDescription("Close Search").performClick()
        settle()
        field.assertDoesNotExist()
        assertListed(*demoNotes.toTypedArray())

        searchIcon.performClick()
        search("full")
        assertListed(demoNotes[2])
        // Tapping the icon again while searching ends the filter.
        searchIcon.performClick()
        settle()
        assertListed(*demoNotes.toTypedArray())

        searchIcon.performClick()
        search("full")
        // Back closes the search field and restores the full list.
        back()
        field.assertDoesNotExist()
        assertListed(*demoNotes.toTypedArray())
    }
}
