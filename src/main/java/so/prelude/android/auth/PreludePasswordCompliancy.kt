/*
 * Holds password rules as integers: two length bounds and one value per character class.
 */
package so.prelude.android.auth

public data class PreludePasswordCompliancy(
    val minLength: Int,
    val maxLength: Int,
    val uppercase: Int,
    val lowercase: Int,
    val numbers: Int,
    val symbols: Int,
)
