/*
 * Gives each identifier kind a fixed snake_case string in wireValue.
 */
package so.prelude.android.auth

enum class PreludeIdentifierType(val wireValue: String) {
    PHONE_NUMBER("phone_number"),
    EMAIL_ADDRESS("email_address"),
}
