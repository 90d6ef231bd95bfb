/*
 * Holds the parsed content: ver, appver, the question list and nested category translation maps;
 * Jackson skips any $schema key.
 */
package io.solbenor.whohere.data

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@Keep
@JsonIgnoreProperties("\$schema")
data class ApplicationData(
    val ver: Int = 0,
    val appver: Appver = Appver(),
    val data: List<Question> = listOf(),
    val categoryTranslations: Map<String, Map<String, String>> = mapOf()
) {
    companion object {
        /**
         * Only a category named exactly "Spicy" starts inactive, and the match is case-sensitive.
         */
        fun categoryActiveDefault(category: String) = category != "Spicy"
    }
}
