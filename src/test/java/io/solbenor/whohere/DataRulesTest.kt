/*
 * Checks pure data rules without any activity. Appver compares major, then minor, then build.
 * getLanguages keeps each language once, in first-seen order. getDefaultLang takes the device
 * language when the set holds it and falls back to "en" otherwise.
 */
package io.solbenor.whohere

import io.solbenor.whohere.data.ApplicationData
import io.solbenor.whohere.data.Appver
import io.solbenor.whohere.data.Question
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: version order, language choice and the category default. */
class DataRulesTest {

    @Test
    fun appverOrdersByMajorThenMinorThenBuild() {
        // The minor decides before the build is looked at: minor 2 beats minor 1 even though build
        // 0 is lower than build 9.
        assertTrue(Appver(1, 2, 0) > Appver(1, 1, 9))
        assertTrue(Appver(2, 0, 0) > Appver(1, 9, 9))
        assertTrue(Appver(1, 0, 1) > Appver(1, 0, 0))
        // Identical versions must not compare as greater, so <= holds for equal parts.
        assertTrue(Appver(1, 0, 0) <= Appver(1, 0, 0))
        assertTrue(Appver(0, 9, 9) < Appver(1, 0, 0))
    }

    @Test
    fun languagesAreDistinctInOrderAndTheDefaultFollowsTheDevice() {
        // There are three questions with "de" twice, giving the result de, en.
        val data = ApplicationData(data = listOf("de", "en", "de").map { Question(language = it) })
        assertEquals(listOf("de", "en"), getLanguages(data).toList())
        assertTrue(getLanguages(ApplicationData()).isEmpty())

        // The default locale is global to the JVM, so it is saved here and restored in finally for
        // the tests that follow.
        val device = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMAN)
            assertEquals("de", getDefaultLang(setOf("de", "en")))
            Locale.setDefault(Locale.FRENCH)
            // French is not in the set, so the fallback "en" is chosen.
            assertEquals("en", getDefaultLang(setOf("de", "en")))
        } finally {
            Locale.setDefault(device)
        }
    }

    @Test
    fun everyCategoryButSpicyStartsActive() {
        assertFalse(ApplicationData.categoryActiveDefault("Spicy"))
        assertTrue(ApplicationData.categoryActiveDefault("Party"))
    }
}
