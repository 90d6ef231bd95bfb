/*
 * Drives MainActivity, RulesActivity and SettingsActivity under Robolectric against a local
 * QuestionServer, so each test runs the real fetch, cache, filter and display path. serve binds
 * the server and writes its URL into the whohere.url system property, which must be set before
 * launch. launch builds the activity and idles the main looper so fetched data reaches the screen
 * before any assertion. The @Before executor override runs AsyncTask work inline. Tests check what
 * the app stored by reading back data.json in filesDir and the default SharedPreferences.
 */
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

    /**
     * Tests assume counts taken from this file: six questions after default filtering, and data
     * revision 7 for app 1.0.0.
     */
    private val dataFile = Path.of("stubs/data.json")
    private val mapper = ObjectMapper()
    private var server: HttpServer? = null

    /**
     * Background work runs on the calling thread, so only the results the task posts still wait
     * for the main looper to be idled.
     */
    @Before
    fun runAsyncTasksInline() = ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })

    /**
     * When no server was started, the elvis yields Unit so the function's return type stays Unit.
     */
    @After
    fun stopServer() = server?.stop(0) ?: Unit

    /**
     * Port 0 lets the OS pick a free port. The bound port is read back and put into whohere.url,
     * so parallel runs do not collide.
     */
    private fun serve(file: Path = dataFile) {
        val started = QuestionServer.start(0, file)
        server = started
        System.setProperty("whohere.url", "http://127.0.0.1:${started.address.port}/api/v1/data")
    }

    /**
     * Writes the data with the same Jackson mapper the tests read with, then serves that temp
     * file, for tests that need a tailored question set.
     */
    private fun serve(data: ApplicationData) =
        serve(Files.createTempFile("data", ".json").also { mapper.writeValue(it.toFile(), data) })

    /**
     * setup() runs create, start and resume, but the fetch result arrives as a looper message.
     * Without the idle, questions would still be empty.
     */
    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun preferences() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun cache() = File(RuntimeEnvironment.getApplication().filesDir, "data.json")

    private fun MainActivity.shown() = findViewById<TextView>(R.id.tvQuestion).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Builds a fresh menu on each call and has the activity fill it. It then performs the item
     * with that id, so menu actions run without a toolbar.
     */
    private fun MainActivity.menu(id: Int) {
        val menu = MenuBuilder(this)
        onCreateOptionsMenu(menu)
        menu.performIdentifierAction(id, 0)
    }

    /**
     * Presses Next at most questions.size times and stops clicking once the type matches. The
     * assert fails the test when the shown set has no question of that type.
     */
    private fun MainActivity.goTo(type: String) {
        repeat(questions.size) { if (getCurrentQuestion().type != type) click(R.id.btnNext) }
        assertEquals(type, getCurrentQuestion().type)
    }

    /**
     * Leaves the question and comes back, so later checks see what the activity restores for it
     * rather than what was last typed.
     */
    private fun MainActivity.nextAndBack() {
        click(R.id.btnNext)
        click(R.id.btnBack)
    }

    /**
     * The started intent is taken from the shadow and used to build SettingsActivity, so settings
     * receive exactly what the main screen sent.
     */
    private fun MainActivity.openSettings(): ActivityController<SettingsActivity> {
        menu(R.id.menuSettings)
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(this).nextStartedActivity).setup()
    }

    /**
     * The !! fails the test at once when no preference with that key exists.
     */
    private fun SettingsActivity.preference(key: String): Preference =
        (supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat).findPreference(key)!!

    @Test
    fun loadsCachesAndShowsTheFilteredQuestions() {
        serve()
        val activity = launch().get()

        val served = mapper.readValue(dataFile.toFile(), ApplicationData::class.java)
        // The default filter is language "en" with every category except Spicy. Both sides are
        // sorted because the shown order need not match the served order.
        val expected = served.data.filter { it.language == "en" && it.category != "Spicy" }.map { it.question }
        assertEquals(expected.sorted(), activity.questions.map { it.question }.sorted())
        assertEquals(activity.questions[0].question, activity.shown())
        // The cache must equal everything served, not only the questions that pass the filter.
        assertEquals(served, mapper.readValue(cache(), ApplicationData::class.java))
    }

    @Test
    fun fallsBackToTheCacheWhenTheServerIsDown() {
        serve()
        // Stopping right after start leaves whohere.url pointing at a closed port, so the fetch
        // fails.
        server!!.stop(0)
        val empty = launch().get()
        // With no cache and no server the list is empty. Next and Back must then keep the text
        // empty instead of failing.
        assertEquals("", empty.shown())
        empty.nextAndBack()
        assertEquals("", empty.shown())

        // Puts the file where the cache lives. The second launch fails to fetch again and shows
        // the six cached questions.
        Files.copy(dataFile, cache().toPath())
        val activity = launch().get()
        assertEquals(6, activity.questions.size)
        assertEquals(activity.questions[0].question, activity.shown())
    }

    @Test
    fun refusesDataForANewerApp() {
        Files.copy(dataFile, cache().toPath())
        // The server offers revision 8, which needs app 1.0.1. The app must toast, keep the
        // revision 7 cache and keep its six questions.
        serve(ApplicationData(8, Appver(1, 0, 1), listOf(Question(type = "text", language = "en", question = "Newer"))))
        val activity = launch().get()

        assertEquals("App out of date. Update to Version 1.0.1 or higher", ShadowToast.getTextOfLatestToast())
        assertEquals(6, activity.questions.size)
        assertEquals(7, mapper.readValue(cache(), ApplicationData::class.java).ver)
    }

    @Test
    fun nextBackAndSwipeWrapRound() {
        serve()
        val activity = launch().get()
        val questions = activity.questions.map { it.question }

        // Back from the first question wraps to the last one, and Next from there wraps to the
        // first.
        activity.click(R.id.btnBack)
        assertEquals(questions.last(), activity.shown())
        activity.click(R.id.btnNext)
        assertEquals(questions.first(), activity.shown())
        activity.click(R.id.btnNext)
        assertEquals(questions[1], activity.shown())

        val start = SystemClock.uptimeMillis()
        // A leftward swipe at y 400: down at x 300, move to 175, up at 50 over 100 ms. This moves
        // from index 1 to index 2.
        for ((action, time, x) in listOf(Triple(MotionEvent.ACTION_DOWN, 0L, 300f), Triple(MotionEvent.ACTION_MOVE, 50L, 175f), Triple(MotionEvent.ACTION_UP, 100L, 50f))) {
            activity.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, x, 400f, 0))
        }
        assertEquals(questions[2], activity.shown())
    }

    @Test
    fun hidesAndShowsTheAnswer() {
        serve()
        val activity = launch().get()
        activity.goTo("text")
        val input = activity.findViewById<EditText>(R.id.etText)

        // The first press hides the text input and the second shows it again.
        activity.click(R.id.btnHideShow)
        assertEquals(View.INVISIBLE, input.visibility)
        activity.click(R.id.btnHideShow)
        assertEquals(View.VISIBLE, input.visibility)
    }

    @Test
    fun keepsEachAnswerWithItsQuestion() {
        serve()
        val activity = launch().get()
        val input = activity.findViewById<EditText>(R.id.etText)
        val choices = activity.findViewById<RadioGroup>(R.id.rgSelection)
        val slider = activity.findViewById<SeekBar>(R.id.sbSlider)
        val label = activity.findViewById<TextView>(R.id.tvSliderValue)

        activity.goTo("text")
        // Each answer kind is set, then left and returned to: text, the second radio button,
        // slider progress 3, and finally the whohere question.
        input.setText("Anna's garden party")
        activity.nextAndBack()
        assertEquals("Anna's garden party", input.text.toString())

        activity.goTo("select")
        val choice = choices.getChildAt(1) as RadioButton
        choice.performClick()
        activity.nextAndBack()
        assertEquals(choice.text, (choices.getChildAt(1) as RadioButton).text)
        assertTrue((choices.getChildAt(1) as RadioButton).isChecked)

        activity.goTo("scale")
        slider.progress = 3
        activity.nextAndBack()
        assertEquals(3, slider.progress)
        // The label is min plus progress, e.g. min 1 with progress 3 shows 4.
        assertEquals((activity.getCurrentQuestion().min + 3).toString(), label.text.toString())

        activity.goTo("whohere")
        // A whohere question uses the text input by default. Turning the advanced option on with
        // newline-separated names turns it into radio choices the next time it is shown.
        assertEquals(View.VISIBLE, input.visibility)
        preferences().edit().putBoolean("whohere.enableAdvanced", true).putString("whohere.choices", "Anna\nBen").commit()
        activity.nextAndBack()
        assertEquals(listOf("Anna", "Ben"), (0 until choices.childCount).map { (choices.getChildAt(it) as RadioButton).text.toString() })
    }

    @Test
    fun scaleLabelShowsMinPlusProgressOfEachQuestion() {
        // Two scale questions with different mins check that each label uses its own question's
        // min, e.g. min 1 with progress 2 gives 3.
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
    fun refreshFiltersBySettingsAndReshuffles() {
        serve()
        val activity = launch().get()
        // Settings change behind the activity: German, text questions off, Spicy on. Pressing Next
        // first lets the test check that refresh returns to the first question.
        preferences().edit().putString("lang", "de").putBoolean("type.text", false).putBoolean("category.Spicy", true).commit()
        activity.click(R.id.btnNext)

        activity.menu(R.id.menuRefresh)
        // Six German non-text questions, with at least one from Spicy.
        assertEquals(6, activity.questions.size)
        assertTrue(activity.questions.all { it.language == "de" && it.type != "text" })
        assertTrue(activity.questions.any { it.category == "Spicy" })
        assertEquals(activity.questions[0].question, activity.shown())
    }

    @Test
    fun rulesLeadBackToTheSameMainScreen() {
        serve()
        val main = launch().get()
        main.menu(R.id.menuRules)
        val rules = Robolectric.buildActivity(RulesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The rules screen must contain the hide/show explanation text.
        assertTrue(shadowOf(rules.window.decorView).innerText().contains("Hide / Show hides the answer"))

        // Up goes to the declared parent MainActivity. Because it is singleTop, the running main
        // screen is reused instead of a new one being stacked.
        rules.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home))
        assertEquals(MainActivity::class.java.name, rules.supportParentActivityIntent!!.component!!.className)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.packageManager.getActivityInfo(main.componentName, 0).launchMode)
    }

    @Test
    fun settingsAreBuiltFromTheDataAndSurviveRotation() {
        serve()
        // The language is preset to de, yet the list's entry values follow data order, en then de.
        preferences().edit().putString("lang", "de").commit()
        val controller = launch().get().openSettings()

        val lang = controller.get().preference("lang") as ListPreference
        assertArrayEquals(arrayOf<CharSequence>("en", "de"), lang.entryValues)
        for (type in listOf("text", "select", "scale", "whohere")) {
            assertTrue((controller.get().preference("type.$type") as SwitchPreferenceCompat).isChecked)
        }
        assertEquals("Tiefgang", controller.get().preference("category.Deep").title)
        assertFalse((controller.get().preference("category.Spicy") as SwitchPreferenceCompat).isChecked)
        // Opening settings writes the Spicy default as false. Reading with default true proves the
        // value was stored.
        assertFalse(preferences().getBoolean("category.Spicy", true))
        assertFalse((controller.get().preference("whohere.enableAdvanced") as SwitchPreferenceCompat).isChecked)
        // Only checks that the choices preference exists; the helper fails otherwise.
        controller.get().preference("whohere.choices")
        assertEquals("1.0.0, rev.7", controller.get().preference("dataversion").summary)

        // Recreation rebuilds the fragment, and the titles and version summary taken from the data
        // must come back.
        controller.recreate()
        assertEquals("Tiefgang", controller.get().preference("category.Deep").title)
        assertEquals("1.0.0, rev.7", controller.get().preference("dataversion").summary)
    }

    @Test
    fun settingsLinksOpenOrFallBackToAToast() {
        serve()
        val settings = launch().get().openSettings().get()
        val feedback = settings.preference("feedback")

        feedback.performClick()
        assertEquals("mailto:feedback@mail.example", shadowOf(settings).nextStartedActivity.dataString)
        // With activity checking on, startActivity fails when nothing resolves the intent, so the
        // next click takes the toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        feedback.performClick()
        assertEquals("Failed to open Mail Program. Write to feedback@mail.example", ShadowToast.getTextOfLatestToast())
        settings.preference("dataprotection").performClick()
        // The data-protection link fails the same way and toasts its address.
        assertEquals("Failed to open Browser. Go to ${SettingsActivity.DATA_PROTECTION} manually.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun keepsTheStateOnRotation() {
        serve()
        val controller = launch()
        controller.get().goTo("text")
        controller.get().findViewById<EditText>(R.id.etText).setText("On the roof")
        controller.get().click(R.id.btnHideShow)
        val questions = controller.get().questions.map { it.question }
        val shown = controller.get().shown()

        // The fetch after recreate is delivered by the looper, so idling first shows whether saved
        // state or new data wins.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertEquals(questions, activity.questions.map { it.question })
        assertEquals(shown, activity.shown())
        assertEquals(View.INVISIBLE, activity.findViewById<EditText>(R.id.etText).visibility)
        // The typed text is kept on the question itself across recreation.
        assertEquals("On the roof", activity.getCurrentQuestion().stringAnwser)
    }

    @Test
    fun fetcherReportsFailuresToTheErrorHandler() {
        var errors = 0
        // The success handler throws, so reaching it fails the test. One fetch with the target
        // class and one without must each reach the error handler once.
        val fetcher = { JsonFetcher<ApplicationData>({ throw AssertionError("handled $it") }, { errors++ }) }
        serve()
        server!!.stop(0)
        fetcher().execute(URL(System.getProperty("whohere.url")), ApplicationData::class.java)
        fetcher().execute(URL(System.getProperty("whohere.url")))
        // Error callbacks are posted to the main looper and counted only after this idle.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, errors)
    }
}
