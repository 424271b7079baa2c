/*
 * Serializable request body carrying a password.
 */
package so.prelude.android.auth.http

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequestBody(
    val password: String,
) {
    /**
     * Hides the password from logs and printed output.
     */
    override fun toString(): String = "ChangePasswordRequestBody(password=<redacted>)"
}
