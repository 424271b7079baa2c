/*
 * Serializes the request body that finishes passkey registration, pairing a registration token
 * with an untyped attestation JSON tree.
 */
package so.prelude.android.auth.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PasskeyRegisterFinishBody(
    @SerialName("registration_token") val registrationToken: String,
    val attestation: JsonElement,
) {
    /**
     * Replaces the generated toString so logging this body never prints the token or attestation.
     */
    override fun toString(): String =
        "PasskeyRegisterFinishBody(registrationToken=<redacted>, attestation=…)"
}
