package io.solbenor.whohere

import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun theThreeScreensOpen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(main.findViewById<TextView>(R.id.tvQuestion))
        val menu = MenuBuilder(main)
        main.onCreateOptionsMenu(menu)

        menu.performIdentifierAction(R.id.menuSettings, 0)
        val settingsIntent = shadowOf(main).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        assertNotNull(fragment.findPreference("type.scale"))

        menu.performIdentifierAction(R.id.menuRules, 0)
        val rulesIntent = shadowOf(main).nextStartedActivity
        assertEquals(RulesActivity::class.java.name, rulesIntent.component?.className)
        val rules = Robolectric.buildActivity(RulesActivity::class.java, rulesIntent).setup().get()
        assertNotNull(rules.supportActionBar)
    }
}
