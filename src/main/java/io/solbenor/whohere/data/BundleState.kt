/*
 * Groups a mutable question list with current, hidden and sliderMin values.
 */
package io.solbenor.whohere.data

data class BundleState(
    val questions: MutableList<Question> = mutableListOf(),
    val hidden: Boolean = false,
    val current: Int = 0,
    val sliderMin: Int = 0
)
