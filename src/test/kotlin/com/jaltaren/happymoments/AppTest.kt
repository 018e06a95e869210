package com.jaltaren.happymoments

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jaltaren.happymoments.data.MomentDatabase
import com.jaltaren.happymoments.data.MomentEntity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Starts MainActivity as the launcher does. The database is a process-wide singleton, so each
 * start first drops the one a previous start left, as a new process would.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    fun start() {
        scenario?.close()
        ShadowLooper.idleMainLooper()
        MomentDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as MomentDatabase?)?.close()
            set(null, null)
        }
        // FileProvider keeps each authority's roots for the process; each test has its own files.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
    }

    @After
    fun stop() {
        scenario?.close()
    }

    /** Lets the debounced list query and Room's background work finish. */
    fun settle() {
        repeat(5) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    /** Rebuilds the activity as a rotation does, keeping its saved state and view model. */
    fun recreate() {
        scenario!!.recreate()
        settle()
    }

    fun rows(): List<MomentEntity> = runBlocking { dao().getMoments().first() }

    fun dao() = MomentDatabase.getDatabase(context, kotlinx.coroutines.GlobalScope).momentDao()

    fun activity(): MainActivity {
        lateinit var current: MainActivity
        scenario!!.onActivity { current = it }
        return current
    }

    fun back() {
        activity().onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Opens the top bar's overflow menu and picks an item. */
    fun menu(item: String) {
        compose.onNodeWithContentDescription("About").performClick()
        compose.onNodeWithText(item).performClick()
        settle()
    }

    /** The activity's newest request for a result: the picker or camera it asked for. */
    fun nextRequest(): Intent = shadowOf(activity()).nextStartedActivityForResult.intent

    /** Answers that request as the picker or camera app would. */
    fun answer(request: Intent, resultCode: Int, data: Intent?) {
        shadowOf(activity()).receiveResult(request, resultCode, data)
        settle()
    }
}
