package so.prelude.android.auth.http

import kotlinx.serialization.Serializable

/**
 * Redacts `code` so OTP never lands in logs via `toString`.
 */
@Serializable
internal data class CheckOTPRequestBody(val code: String) {
    /**
     * Serialization reads the property, so the sent body still carries the real code.
     */
    override fun toString(): String = "CheckOTPRequestBody(code=<redacted>)"
}
