package so.prelude.android.auth.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Response body of a step-up request.
 *
 * `challengeToken` and `publicKeyCredentialRequestOptions` are optional and
 * default to null. The options are kept as a raw `JsonObject` rather than a
 * typed wrapper.
 */
@Serializable
internal data class StepUpRequestResponse(
    val status: String,
    @SerialName("challenge_token") val challengeToken: String? = null,
    @SerialName("public_key_credential_request_options") val publicKeyCredentialRequestOptions: JsonObject? = null,
)
