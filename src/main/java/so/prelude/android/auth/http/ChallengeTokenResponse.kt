/*
 * Serializable response whose snake_case JSON keys map to these properties; either field defaults
 * to null when its key is absent.
 */
package so.prelude.android.auth.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ChallengeTokenResponse(
    @SerialName("challenge_token")
    val challengeToken: String? = null,
    @SerialName("public_key_credential_request_options")
    val publicKeyCredentialRequestOptions: JsonObject? = null,
)
