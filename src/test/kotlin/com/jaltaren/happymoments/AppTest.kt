package com.jaltaren.happymoments

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
        MomentDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as MomentDatabase?)?.close()
            set(null, null)
        }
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

    fun rows(): List<MomentEntity> = runBlocking { dao().getMoments().first() }

    fun dao() = MomentDatabase.getDatabase(context, kotlinx.coroutines.GlobalScope).momentDao()

    fun activity(): Activity {
        lateinit var current: Activity
        scenario!!.onActivity { current = it }
        return current
    }

    /** Answers the activity's newest request for a result, as the picker or camera app would. */
    fun answer(resultCode: Int, data: Intent?): Intent {
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, resultCode, data)
        settle()
        return request.intent
    }
}
