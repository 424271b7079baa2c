/*
 * Serializable payload with one optional identifier, encoded under the name dispatch_id and null
 * by default.
 */
package so.prelude.android.auth.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasskeyLoginBeginBody(
    @SerialName("dispatch_id")
    val dispatchId: String? = null,
)
