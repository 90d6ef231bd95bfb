/*
 * A three-part version number that compares field by field with major first, plus a dotted string
 * form that Jackson leaves out.
 */
package io.solbenor.whohere.data

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnore

@Keep
data class Appver(
    @Keep val major: Int = 0,
    @Keep val minor: Int = 0,
    @Keep val build: Int = 0
) {
    operator fun compareTo(other: Appver): Int {
        if ((major == other.major) && (minor == other.minor) && (build == other.build)) {
            return 0
        }
        // Returns 1 when this version is higher: 1.3.0 against 1.2.9 gives 1 because minor is
        // checked before build.
        if ((major > other.major) || (major == other.major && minor > other.minor) || (major == other.major && minor == other.minor && build > other.build)) {
            return 1
        }
        return -1
    }

    @JsonIgnore
    fun getVersion(): String = "$major.$minor.$build"
}
