/*
 * Checks the overflow menu's bug-report and about items by reading the intents the activity
 * starts, which Robolectric records instead of launching.
 */
package com.jaltaren.happymoments

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MenuTest : AppTest() {
    private fun nextStarted(): Intent = shadowOf(activity()).nextStartedActivity

    @Test
    fun bugReportStartsAnEmailToTheReportAddress() {
        start()
        menu("Bug Report")
        val intent = nextStarted()
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:" + context.getString(R.string.bug_report_email), intent.dataString)
        assertEquals(context.getString(R.string.bug_report_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun aboutShowsTheAppAndOpensEachLink() {
        start()
        menu("About")
        // Two nodes must carry the app name while the about dialog is open.
        compose.onAllNodesWithText(context.getString(R.string.app_name)).assertCountEquals(2)
        compose.onNodeWithText("Version 1.0.3").assertIsDisplayed()
        // Each label is clicked in turn and must start a view intent for its matching URL
        // resource.
        mapOf(
            R.string.source_code_on_gitlab to R.string.gitlab_url,
            R.string.privacy_policy to R.string.privacy_url,
            R.string.report_issue to R.string.issues_url
        ).forEach { (label, url) ->
            compose.onNodeWithText(context.getString(label)).performClick()
            val intent = nextStarted()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(context.getString(url), intent.dataString)
        }
        // Closing with OK must remove the dialog's content.
        compose.onNodeWithText(context.getString(R.string.ok)).performClick()
        settle()
        compose.onNodeWithText("Version 1.0.3").assertDoesNotExist()
    }
}
