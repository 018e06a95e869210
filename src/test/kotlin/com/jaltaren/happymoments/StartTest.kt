package com.jaltaren.happymoments

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun listsTheDemoMomentsNewestFirst() {
        start()
        compose.onNodeWithText("Happy Moments").assertIsDisplayed()
        val notes = listOf(R.string.delete_me, R.string.edit_me, R.string.fullsize_me).map { context.getString(it) }
        notes.forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        assertEquals(notes, rows().map { it.note })
    }
}
