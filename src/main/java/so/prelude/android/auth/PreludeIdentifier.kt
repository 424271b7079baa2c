/*
 * Pairs a raw identifier string with its kind; equality compares both fields.
 */
package so.prelude.android.auth

data class PreludeIdentifier(
    val type: PreludeIdentifierType,
    val value: String,
)
