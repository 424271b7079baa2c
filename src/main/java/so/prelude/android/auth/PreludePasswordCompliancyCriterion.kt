/*
 * Lists the six password rules, each tied to the snake_case string used as its wire value.
 */
package so.prelude.android.auth

public enum class PreludePasswordCompliancyCriterion(public val wireValue: String) {
    MIN_LENGTH("min_length"),
    MAX_LENGTH("max_length"),
    UPPERCASE("uppercase"),
    LOWERCASE("lowercase"),
    NUMBERS("numbers"),
    SYMBOLS("symbols"),
}
