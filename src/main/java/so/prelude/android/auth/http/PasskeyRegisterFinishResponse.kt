/*
 * Decodes the registration finish reply; both fields default to null, so either may be missing
 * from the JSON.
 */
package so.prelude.android.auth.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasskeyRegisterFinishResponse(
    val credential: PasskeyCredentialResponse? = null,
    @SerialName("already_registered") val alreadyRegistered: Boolean? = null,
)
