package io.solbenor.whohere

import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import io.solbenor.whohere.data.ApplicationData
import io.solbenor.whohere.data.Appver
import io.solbenor.whohere.data.Question
import io.solbenor.whohere.network.JsonFetcher
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import stubs.QuestionServer

/** One test a job of ../shared/JOBS.md, through the activities as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    private val dataFile = Path.of("stubs/data.json")
    private val mapper = ObjectMapper()
    private var server: HttpServer? = null

    @Before
    fun runAsyncTasksInline() = ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })

    @After
    fun stopServer() = server?.stop(0) ?: Unit

    private fun serve(file: Path = dataFile) {
        val started = QuestionServer.start(0, file)
        server = started
        System.setProperty("whohere.url", "http://127.0.0.1:${started.address.port}/api/v1/data")
    }

    private fun serve(data: ApplicationData) =
        serve(Files.createTempFile("data", ".json").also { mapper.writeValue(it.toFile(), data) })

    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun preferences() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun cache() = File(RuntimeEnvironment.getApplication().filesDir, "data.json")

    private fun MainActivity.shown() = findViewById<TextView>(R.id.tvQuestion).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.menu(id: Int) {
        val menu = MenuBuilder(this)
        onCreateOptionsMenu(menu)
        menu.performIdentifierAction(id, 0)
    }

    private fun MainActivity.goTo(type: String) {
        repeat(questions.size) { if (getCurrentQuestion().type != type) click(R.id.btnNext) }
        assertEquals(type, getCurrentQuestion().type)
    }

    private fun MainActivity.nextAndBack() {
        click(R.id.btnNext)
        click(R.id.btnBack)
    }

    private fun MainActivity.openSettings(): ActivityController<SettingsActivity> {
        menu(R.id.menuSettings)
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(this).nextStartedActivity).setup()
    }

    private fun SettingsActivity.preference(key: String): Preference =
        (supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat).findPreference(key)!!

    @Test
    fun scaleLabelShowsMinPlusProgressOfEachQuestion() {
        serve(ApplicationData(1, Appver(1, 0, 0), listOf(
            Question(type = "scale", language = "en", min = 0, max = 9, question = "A"),
            Question(type = "scale", language = "en", min = 1, max = 10, question = "B"))))
        val activity = launch().get()
        val slider = activity.findViewById<SeekBar>(R.id.sbSlider)
        val label = activity.findViewById<TextView>(R.id.tvSliderValue)

        repeat(2) {
            assertEquals((activity.getCurrentQuestion().min + slider.progress).toString(), label.text.toString())
            activity.click(R.id.btnNext)
        }
    }

    @Test
    fun settingsAreBuiltFromTheDataAndSurviveRotation() {
        serve()
        preferences().edit().putString("lang", "de").commit()
        val controller = launch().get().openSettings()

        val lang = controller.get().preference("lang") as ListPreference
        assertArrayEquals(arrayOf<CharSequence>("en", "de"), lang.entryValues)
        for (type in listOf("text", "select", "scale", "whohere")) {
            assertTrue((controller.get().preference("type.$type") as SwitchPreferenceCompat).isChecked)
        }
        assertEquals("Tiefgang", controller.get().preference("category.Deep").title)
        assertFalse((controller.get().preference("category.Spicy") as SwitchPreferenceCompat).isChecked)
        assertFalse(preferences().getBoolean("category.Spicy", true))
        assertFalse((controller.get().preference("whohere.enableAdvanced") as SwitchPreferenceCompat).isChecked)
        controller.get().preference("whohere.choices")
        assertEquals("1.0.0, rev.7", controller.get().preference("dataversion").summary)

        controller.recreate()
        assertEquals("Tiefgang", controller.get().preference("category.Deep").title)
        assertEquals("1.0.0, rev.7", controller.get().preference("dataversion").summary)
    }
}
