/*
 * Runs a shuffled question deck. It loads ApplicationData from the network, or from the saved
 * data.json when the fetch fails or the server needs a newer appver, then filters the entries by
 * the user's saved preferences, shuffles them and shows one at a time. updateView draws the
 * question at current with an input matching its type, and listeners set in onCreate write each
 * edit back into that question's answer fields. Buttons and horizontal flings move current around
 * the list with wrap-around. The deck, index, hidden flag and slider offset survive recreation as
 * a JSON BundleState.
 */
package io.solbenor.whohere

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import android.preference.PreferenceManager
import com.fasterxml.jackson.databind.ObjectMapper
import io.solbenor.whohere.data.ApplicationData
import io.solbenor.whohere.data.Appver
import io.solbenor.whohere.data.BundleState
import io.solbenor.whohere.data.Question
import io.solbenor.whohere.network.JsonFetcher
import java.io.File
import java.net.URL
import java.util.ArrayList
import java.util.Collections

/**
 * Bundle key under which the JSON of a BundleState is stored and read back.
 */
const val BUNDLE_STATE = "io.solbenor.whohere.BUNDLE_STATE"
/**
 * Intent extra key that carries the JSON of the whole ApplicationData to SettingsActivity.
 */
const val SETTINGS_MESSAGE = "io.solbenor.whohere.SETTINGS_MESSAGE"

class MainActivity : AppCompatActivity(), GestureDetector.OnGestureListener {

    /**
     * Index into questions of the entry on screen; the modulo in the navigation handlers keeps it
     * in range, and each shuffle resets it to 0.
     */
    private var current = 0
    /**
     * When true, the answer input keeps its space in the layout but is made invisible, or disabled
     * for radio choices; navigating to another question clears it.
     */
    private var hidden = false
    private var data = ApplicationData(0, Appver(0, 0, 0), ArrayList())
    private lateinit var mDetector: GestureDetectorCompat

    var questions = mutableListOf<Question>()

    /**
     * The system property whohere.url, when set, replaces the default endpoint.
     */
    private val jsonUrl = URL(System.getProperty("whohere.url") ?: "https://whohere.example/api/v1/data")
    /**
     * Highest data version this build accepts; fetched data with a larger appver is refused.
     */
    private val appVer = Appver(1, 0, 0)
    private val dataFile = "data.json"
    private val mapper = ObjectMapper()
    /**
     * Lower bound of the current scale question; the SeekBar starts at 0, so the shown value is
     * sliderMin plus progress.
     */
    private var sliderMin = 1


    /**
     * Removes earlier buttons so repeated calls do not pile up, then adds one full-width button
     * per choice. The button whose text equals answer is checked only when enabled, which fires
     * the group listener and writes that same text back. With disabled true, every button is
     * greyed out and none is checked.
     */
    private fun configRadioGroup(radioGroup: RadioGroup, textChoices: List<String>, answer: String, disabled: Boolean) {
        radioGroup.removeAllViews()

        for (text in textChoices) {
            val radioBtn = RadioButton(this)

            radioBtn.text = text
            radioBtn.textSize = 30F
            radioBtn.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            radioGroup.addView(radioBtn)
            if (!disabled && text == answer) {
                radioBtn.isChecked = true
            }
            if (disabled) {
                radioBtn.isEnabled = false
            }
        }

        radioGroup.visibility = View.VISIBLE
    }

    /**
     * A missing or unparsable file, or any other failure, yields a default ApplicationData instead
     * of throwing.
     */
    private fun loadData(): ApplicationData = try {
        val file = File(filesDir, dataFile)
        mapper.readValue(file, ApplicationData::class.java)
    } catch (e: Exception) {
        ApplicationData()
    }

    /**
     * Keeps an entry only if its category switch (default from categoryActiveDefault), its type
     * switch (default true) and the chosen language (default from getDefaultLang) all match. The
     * kept copies are shuffled, and the view starts again at index 0.
     */
    private fun randomizeData() {
        val preferences = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), Context.MODE_PRIVATE)
        questions = ArrayList(data.data.size)
        val langs = getLanguages(data)
        val defaultLang = getDefaultLang(langs)
        for (entry in data.data) {
            if (preferences.getBoolean("category." + entry.category, ApplicationData.categoryActiveDefault(entry.category)) &&
                preferences.getBoolean("type." + entry.type, true) &&
                preferences.getString("lang", defaultLang) == entry.language) {
                questions.add(entry.copy())
            }
        }
        Collections.shuffle(questions)
        current = 0
    }

    /**
     * Does nothing when no BundleState string was saved; otherwise restores the deck and position
     * without reshuffling, then redraws.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        val msg = savedInstanceState.getString(BUNDLE_STATE)
        if (msg != null) {
            val bundleState = mapper.readValue(msg, BundleState::class.java)
            hidden = bundleState.hidden
            current = bundleState.current
            sliderMin = bundleState.sliderMin
            questions = bundleState.questions
            updateView()
        }
    }


    /**
     * Overwrites data.json in the app's private files directory with the JSON of data.
     */
    private fun saveData(data: ApplicationData) {
        val file = File(filesDir, dataFile)
        mapper.writeValue(file.outputStream(), data)
    }

    /**
     * Hides all four inputs first, so only the one matching the question type becomes visible; an
     * unknown type shows just the question text. Setting text or progress fires the listeners from
     * onCreate, which write the same value back into the question.
     */
    private fun updateView() {
        val q = getCurrentQuestion()
        val tvQuestion = findViewById<TextView>(R.id.tvQuestion)
        val etText = findViewById<EditText>(R.id.etText)
        val tvSliderValue = findViewById<TextView>(R.id.tvSliderValue)
        val sbSlider = findViewById<SeekBar>(R.id.sbSlider)
        val rgSelection = findViewById<RadioGroup>(R.id.rgSelection)

        tvQuestion.text = q.question
        etText.visibility = View.GONE
        tvSliderValue.visibility = View.GONE
        sbSlider.visibility = View.GONE
        rgSelection.visibility = View.GONE

        when (q.type) {
            "text" -> {
                if (!hidden)
                    etText.visibility = View.VISIBLE
                else
                    etText.visibility = View.INVISIBLE

                etText.setText(q.stringAnwser)
            }
            "select" -> {
                configRadioGroup(rgSelection, q.choices, q.stringAnwser, hidden)
            }
            "scale" -> {
                // Set sliderMin before changing max or progress, because those changes fire the
                // listener, which builds the label from sliderMin. The listener fires only when max
                // or progress changes, so the label is also set below.
                sliderMin = q.min
                val max = q.max
                // An unanswered scale, marked by -1, starts in the middle: min 1 and max 10 give a
                // SeekBar max of 9 and progress 4, shown as 5.
                val answer = if (q.intAnswer == -1) (max - sliderMin) / 2 else q.intAnswer

                if (!hidden) {
                    tvSliderValue.visibility = View.VISIBLE
                    sbSlider.visibility = View.VISIBLE
                } else {
                    tvSliderValue.visibility = View.INVISIBLE
                    sbSlider.visibility = View.INVISIBLE
                }

                sbSlider.max = max - sliderMin
                sbSlider.progress = answer
                tvSliderValue.text = (sliderMin + sbSlider.progress).toString()
            }
            "whohere" -> {
                // With the advanced setting on, the choices come from the saved newline-separated
                // list; otherwise the answer is free text.
                val sharedPref = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), Context.MODE_PRIVATE)
                val showMultiChoice = sharedPref.getBoolean("whohere.enableAdvanced", false)
                if (showMultiChoice) {
                    val default = getString(R.string.msg_select_choices)
                    val choices =  (sharedPref.getString("whohere.choices", default) ?: default).split("\n")

                    configRadioGroup(rgSelection, choices, q.stringAnwser, hidden)
                } else {
                    if (!hidden)
                        etText.visibility = View.VISIBLE
                    else
                        etText.visibility = View.INVISIBLE

                    etText.setText(q.stringAnwser)
                }
            }
        }
    }

    fun btnBackClicked(view: View) {
        if (questions.size == 0) return

        // Adding the size keeps the value non-negative, because Kotlin's % keeps the sign of the
        // dividend: with 5 questions, 0 goes to 4.
        current = (current - 1 + questions.size) % questions.size
        hidden = false
        updateView()
    }

    fun btnHideShowClicked(view: View) {
        hidden = !hidden
        updateView()
    }

    fun btnNextClicked(view: View) {
        if (questions.size == 0) return

        // Wraps from the last entry back to the first: with 5 questions, 4 goes to 0.
        current = (current + 1) % questions.size
        hidden = false
        updateView()
    }

    /**
     * Child views get the event first; the gesture detector sees it only when no view consumed it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (super.dispatchTouchEvent(ev)) { return true }
        return mDetector.onTouchEvent(ev)
    }

    /**
     * Falls back to a new empty Question when the list is empty or current is past its end, so
     * listeners and updateView still have a target before data arrives.
     */
    fun getCurrentQuestion(): Question =
        if (questions.size > current)
            questions[current]
        else
            Question()


    /**
     * Rebuilds and reshuffles the deck with the current preferences and returns to the first
     * entry.
     */
    fun menuRefreshClicked(item: MenuItem) {
        this.randomizeData()
        this.updateView()
    }

    fun menuRulesClicked(item: MenuItem) {
        val intent = Intent(this, RulesActivity::class.java)
        startActivity(intent)
    }

    fun menuSettingsClicked(item: MenuItem) {
        // The whole ApplicationData travels to SettingsActivity as a JSON string extra.
        val msg = mapper.writeValueAsString(data)
        val intent = Intent(this, SettingsActivity::class.java).apply {
            putExtra(SETTINGS_MESSAGE, msg)
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // Must exist before any touch arrives, because dispatchTouchEvent reads this lateinit
        // field, and reading it earlier would throw.
        mDetector = GestureDetectorCompat(this, this);

        // The first callback receives the fetched data. It is accepted and cached in data.json
        // when its appver is not newer than appVer; otherwise the cached file is used and a toast
        // asks for an update. The second callback, which takes no data, falls back to the cached
        // file. Both build the deck only while questions is still empty, so a deck restored from
        // saved state is kept.
        JsonFetcher<ApplicationData>( {
            if (it.appver <= appVer) {
                data = it
                saveData(it)
            } else {
                Toast.makeText(applicationContext, "App out of date. Update to Version ${it.appver.getVersion()} or higher", Toast.LENGTH_LONG).show()
                data = loadData()
            }

            if (questions.size == 0) {
                randomizeData()
                updateView()
            }
        }, {
            data = loadData()
            if (questions.size == 0) {
                randomizeData()
                updateView()
            }
        }).execute(jsonUrl, ApplicationData::class.java)

        val etText = findViewById<EditText>(R.id.etText)
        val tvSliderValue = findViewById<TextView>(R.id.tvSliderValue)
        val sbSlider = findViewById<SeekBar>(R.id.sbSlider)
        val rgSelection = findViewById<RadioGroup>(R.id.rgSelection)

        etText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Each keystroke stores the full text as the current question's answer.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                getCurrentQuestion().stringAnwser = s.toString()
            }

        })

        sbSlider.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            // The raw progress is stored, not the shown value: with sliderMin 1, progress 4 stores
            // 4 and shows 5.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                getCurrentQuestion().intAnswer = progress
                tvSliderValue.text = (sliderMin + progress).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })

        // Stores the text of the checked button; selections made by configRadioGroup also reach
        // the question this way.
        rgSelection.setOnCheckedChangeListener { group, checkedId ->
            val radio: RadioButton = findViewById(checkedId)
            getCurrentQuestion().stringAnwser = radio.text.toString()
        }

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Deck, index, hidden flag and slider offset go into the bundle as one JSON string under
        // BUNDLE_STATE.
        val bundleState = BundleState(questions, hidden, current, sliderMin)
        outState.putString(BUNDLE_STATE, mapper.writeValueAsString(bundleState))
        super.onSaveInstanceState(outState)
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        val bundleState = BundleState(questions, hidden, current, sliderMin)
        // This variant writes the same JSON into outPersistentState.
        outPersistentState.putString(BUNDLE_STATE, mapper.writeValueAsString(bundleState))
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return false
    }

    /**
     * Counts only fast, long, mostly horizontal flings: faster than 100 px/s, longer than 100 px
     * and more than twice the vertical travel. A swipe from x 500 to x 300 with 50 px of vertical
     * drift passes, and because it moves left it shows the next question; a rightward swipe goes
     * back.
     */
    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val minVelocity = 100
        val minDistance = 100
        val vX = Math.abs(velocityX)
        val xDiff = Math.abs(e1.x - e2.x)
        val yDiff = Math.abs(e1.y - e2.y)

        if (vX > minVelocity && xDiff > minDistance && xDiff > 2*yDiff) {
            if (e1.x > e2.x) {
                btnNextClicked(findViewById(R.id.btnNext))
            } else {
                btnBackClicked(findViewById(R.id.btnBack))
            }
            return true
        }

        return false
    }

    override fun onLongPress(e: MotionEvent?) {
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return false
    }
}
