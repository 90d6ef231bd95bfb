@file:JvmName("SettingsActivityKt")

package io.solbenor.whohere

import io.solbenor.whohere.data.ApplicationData
import java.util.Locale

/**
 * The device language counts only if some question uses exactly that code, e.g. device "de" with
 * {"de","en"} gives "de", and device "fr" gives "en".
 */
fun getDefaultLang(languages: Set<String>): String {
    val lang = Locale.getDefault().language
    return if (languages.contains(lang))
        lang
    else
        "en"
}

/**
 * Distinct question languages in order of first appearance, since mutableSetOf keeps insertion
 * order. Empty question data gives an empty set.
 */
fun getLanguages(data: ApplicationData): Set<String> {
    val languages = mutableSetOf<String>()
    data.data.forEach {
        languages.add(it.language)
    }
    return languages
}
