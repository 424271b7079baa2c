/*
 * Passkey registration input: a username, plus a displayName and nickname that default to null.
 */
package so.prelude.android.auth

data class RegisterPasskeyOptions(
    val username: String,
    val displayName: String? = null,
    val nickname: String? = null,
)
