/*
 * A single question with its type, language, min and max bounds, choices, text and category, plus
 * two mutable answer fields; Jackson skips any questionThirdPerson key.
 */
package io.solbenor.whohere.data

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@Keep
@JsonIgnoreProperties("questionThirdPerson")
data class Question(
    val type: String = "none",
    val language: String = "na",
    val min: Int = 0,
    val max: Int = 0,
    val choices: List<String> = listOf(),
    val question: String = "",
    val category: String = "none",
    var stringAnwser: String = "",
    var intAnswer: Int = -1
)
