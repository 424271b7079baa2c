/*
 * Serializes a JSON request body whose only field is the passkey nickname.
 */
package so.prelude.android.auth.http

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyRenameBody(
    val nickname: String,
)
