/*
 * Builds the app's settings screen in code from an ApplicationData object that arrives as JSON in
 * the launching intent. onCreate parses that JSON and hands it to SettingsFragment, which adds
 * five categories to one preference screen in a fixed order: language, question types, categories,
 * who-here options, then miscellaneous links and version info. Each preference's value is saved by
 * the androidx preference library under its key. The language list and category switches come from
 * the loaded questions, and category titles are translated using the stored "lang" value.
 * getDefaultLang and getLanguages are top-level helpers that the fragment calls.
 */
package io.solbenor.whohere

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import android.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.fasterxml.jackson.databind.ObjectMapper
import io.solbenor.whohere.data.ApplicationData
import java.util.Locale

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Jackson maps the JSON string in the SETTINGS_MESSAGE extra onto ApplicationData; the
        // fragment reads everything it shows from this object.
        val data = ObjectMapper().readValue(intent.getStringExtra(SETTINGS_MESSAGE), ApplicationData::class.java)

        // replace rather than add, so that a fragment the FragmentManager restored into
        // R.id.settings is swapped for one holding the freshly parsed data.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment(data))
                .commit()
        // Shows the Up arrow in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // The default gives the no-argument constructor through which the FragmentManager re-creates the
    // fragment after a rotation; onCreate then replaces that one with one built from the same data.
    class SettingsFragment(val data: ApplicationData = ApplicationData()) : PreferenceFragmentCompat() {
        /**
         * The create calls run in the order the categories appear on screen, and the screen is
         * assigned only after all of them are filled.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val context = preferenceManager.context
            val screen = preferenceManager.createPreferenceScreen(context)

            createLangPreferences(context, screen)
            createTypePreferences(context, screen)
            createCategoriesPreferences(context, screen)
            createWhoHerePreferences(context, screen)
            createMiscPreferences(context, screen)

            preferenceScreen = screen
        }

        private fun createWhoHerePreferences(context: Context, screen: PreferenceScreen): PreferenceCategory {
            val category = PreferenceCategory(context)
            category.key = "whohere_category"
            category.title = getString(R.string.title_whohere_advanced)
            // Each category is attached to the screen before its children are added, so the
            // children join a hierarchy that already has the fragment's preference manager.
            screen.addPreference(category)

            val enableAdvanced = SwitchPreferenceCompat(context)
            enableAdvanced.key = "whohere.enableAdvanced"
            enableAdvanced.title = getString(R.string.title_choose_from_list)
            enableAdvanced.summary = getString(R.string.summary_advanced_whohere)
            // Advanced who-here selection is off by default, and the choices text starts empty.
            enableAdvanced.setDefaultValue(false)
            category.addPreference(enableAdvanced)

            val whoHereChoices	= EditTextPreference(context)
            whoHereChoices.key = "whohere.choices"
            whoHereChoices.title = getString(R.string.title_whohere_choices)
            whoHereChoices.summary = getString(R.string.summary_whohere_choices)
            whoHereChoices.setDefaultValue("")
            category.addPreference(whoHereChoices)

            return category
        }

        private fun createMiscPreferences(context: Context, screen: PreferenceScreen): PreferenceCategory {
            val category = PreferenceCategory(context)
            category.key = "misc_category"
            category.title = getString(R.string.title_misc)
            screen.addPreference(category)

            val feedback = Preference(context)
            feedback.key = "feedback"
            feedback.title = getString(R.string.title_feedback_suggestions)
            feedback.summary = getString(R.string.text_feedback_suggestions)
            // Returning true from each click listener marks the click as handled.
            feedback.setOnPreferenceClickListener {
                // SENDTO with a mailto URI only matches mail apps, and the subject is prefilled
                // through EXTRA_SUBJECT.
                val intent = Intent(Intent.ACTION_SENDTO) // it's not ACTION_SEND
                intent.data = Uri.parse("mailto:feedback@mail.example")
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback / Suggestion")

                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Failed to open Mail Program. Write to feedback@mail.example", Toast.LENGTH_LONG).show()
                }
                true
            }
            category.addPreference(feedback)

            val licence = Preference(context)
            licence.key = "license"
            licence.title = getString(R.string.title_license)
            licence.summary = getString(R.string.text_license)
            licence.setOnPreferenceClickListener {

                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(HOME_PAGE))

                try {
                    startActivity(viewIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Failed to open Browser. Go to $HOME_PAGE manually.", Toast.LENGTH_LONG).show()
                }
                true
            }
            category.addPreference(licence)

            val webVersion = Preference(context)
            webVersion.key = "license"
            webVersion.title = getString(R.string.title_webversion)
            webVersion.summary = getString(R.string.text_webversion)
            webVersion.setOnPreferenceClickListener {

                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://whohere.example"))

                try {
                    startActivity(viewIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Failed to open Browser. Go to whohere.example manually.", Toast.LENGTH_LONG).show()
                }
                true
            }
            category.addPreference(webVersion)

            val dataprot = Preference(context)
            dataprot.key = "dataprotection"
            dataprot.title = getString(R.string.title_dataprotection)
            dataprot.summary = getString(R.string.text_dataprotection)
            dataprot.setOnPreferenceClickListener {

                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(DATA_PROTECTION))

                try {
                    startActivity(viewIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Failed to open Browser. Go to $DATA_PROTECTION manually.", Toast.LENGTH_LONG).show()
                }
                true
            }
            category.addPreference(dataprot)

            val version	= Preference(context)
            version.key = "dataversion"
            version.title = getString(R.string.title_version)
            // The summary joins the app version reported by data.appver with the data revision
            // data.ver, for example "1.2, rev.7".
            version.summary = "${data.appver.getVersion()}, rev.${data.ver}"
            category.addPreference(version)
            return category
        }

        private fun createTypePreferences(context: Context, screen: PreferenceScreen): PreferenceCategory {
            val category = PreferenceCategory(context)
            category.key = "types_category"
            category.title = getString(R.string.title_types_questions)
            screen.addPreference(category)

            val enableScale = SwitchPreferenceCompat(context)
            enableScale.key = "type.scale"
            enableScale.title = getString(R.string.title_scale)
            enableScale.setDefaultValue(true)
            category.addPreference(enableScale)

            val enableWhoHere = SwitchPreferenceCompat(context)
            enableWhoHere.key = "type.whohere"
            enableWhoHere.title = getString(R.string.title_whohere)
            enableWhoHere.setDefaultValue(true)
            category.addPreference(enableWhoHere)

            val enableOpen = SwitchPreferenceCompat(context)
            enableOpen.key = "type.text"
            enableOpen.title = getString(R.string.title_open_questions)
            enableOpen.setDefaultValue(true)
            category.addPreference(enableOpen)

            val enableMulti = SwitchPreferenceCompat(context)
            enableMulti.key = "type.select"
            enableMulti.title = getString(R.string.title_select)
            enableMulti.setDefaultValue(true)
            category.addPreference(enableMulti)

            return category
        }

        private fun createCategoriesPreferences(context: Context, screen: PreferenceScreen): PreferenceCategory {
            val category = PreferenceCategory(context)
            category.key = "categories_category"
            category.title = getString(R.string.title_categories)
            screen.addPreference(category)

            // Sets drop duplicates, so each category gets one switch however many questions use
            // it; the languages collected here only feed the default-language fallback.
            val categories = mutableSetOf<String>()
            val languages = mutableSetOf<String>()
            for (question in data.data) {
                languages.add(question.language)
                categories.add(question.category)
            }

            // Opens the default shared-preferences file, which is where the "lang" ListPreference
            // in this screen saves its value.
            val prefs = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE)
            // Before any language is chosen, this falls back to getDefaultLang, e.g. "de" on a
            // German device when some question is in "de".
            val lang = prefs.getString("lang", getDefaultLang(languages))

            // Titles are resolved once, while the screen is built. A language with no translation
            // map yields an empty map, so every title falls back to the raw category id.
            val translations = data.categoryTranslations[lang] ?: emptyMap()
            for (cat in categories) {
                val switch = SwitchPreferenceCompat(context)
                // Keys take the form "category." plus the id, e.g. "sports" becomes
                // "category.sports", and one switch is stored per category.
                switch.key = "category.${cat}"
                switch.title = translations[cat] ?: cat
                // The initial on/off state comes from ApplicationData.categoryActiveDefault for
                // that category id.
                switch.setDefaultValue(ApplicationData.categoryActiveDefault(cat))
                category.addPreference(switch)
            }
            return category
        }

        private fun createLangPreferences(context: Context, screen: PreferenceScreen): PreferenceCategory {
            val category = PreferenceCategory(context)
            category.key = "language_category"
            category.title = getString(R.string.title_lang)
            screen.addPreference(category)

            val languages = getLanguages(data)

            val langPref = ListPreference(context)

            // Both lists are presized with empty strings to the language count, so the loop can
            // fill them by index; entries and values stay aligned position by position.
            val entries = mutableListOf<CharSequence>(*Array(languages.count()) { "" })
            val values = mutableListOf<CharSequence>(*Array(languages.count()) { "" })

            var i = 0
            // mutableSetOf keeps insertion order, so languages appear in the order they first
            // occur in the questions.
            for (lang in languages) {
                values[i] = lang
                // Entries show the language name in the device locale, e.g. "de" is shown as
                // "German" on an English device, while values keep the tag that is stored.
                entries[i] = Locale.forLanguageTag(lang).displayName
                i++
            }

            langPref.entries = entries.toTypedArray()
            langPref.entryValues = values.toTypedArray()

            langPref.summary = getString(R.string.lang_desc)
            langPref.key = "lang"
            langPref.title = getString(R.string.title_lang)
            // Preselects the device language if the data contains it, otherwise "en".
            langPref.setDefaultValue(getDefaultLang(languages))
            category.addPreference(langPref)
            return category
        }
    }

    companion object {
        /**
         * Shared by the licence and data-protection click handlers, both for the view intent and
         * for the fallback toast text.
         */
        val HOME_PAGE = "https://code.example/app-maker/who-here/"
        val DATA_PROTECTION = "https://code.example/app-maker/who-here/-/blob/master/datenschutzerklaerung.md"
    }
}

/**
 * Compares only the language part of the device locale, so "de-AT" matches "de". "en" is returned
 * whenever there is no match, even if no question uses "en".
 */
fun getDefaultLang(languages: Set<String>): String {
    val lang = Locale.getDefault().language
    return if (languages.contains(lang))
        lang
    else
        "en"
}

/**
 * Collects the distinct language tags of all questions in order of first appearance; with no
 * questions it returns an empty set, which leaves the language list empty.
 */
fun getLanguages(data: ApplicationData): Set<String> {
    val languages = mutableSetOf<String>()
    data.data.forEach {
        languages.add(it.language)
    }
    return languages
}
