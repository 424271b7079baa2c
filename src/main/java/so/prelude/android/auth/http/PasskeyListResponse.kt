/*
 * Serializable holder for a list of passkey credentials; the list defaults to null when absent.
 */
package so.prelude.android.auth.http

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyListResponse(
    val credentials: List<PasskeyCredentialResponse>? = null,
)
