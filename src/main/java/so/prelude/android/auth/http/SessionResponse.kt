package so.prelude.android.auth.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's answer to a sign-in, a code check or a refresh: the session's tokens, or, where
 * the server asks to verify the email first, a verification token and the email.
 */
@Serializable
internal data class SessionResponse(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("verification_token") val verificationToken: String? = null,
    val email: String? = null,
)
