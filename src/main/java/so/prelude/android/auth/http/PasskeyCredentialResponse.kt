package so.prelude.android.auth.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One passkey credential as the server sends it; every field but the id may be missing.
 */
@Serializable
data class PasskeyCredentialResponse(
    @SerialName("credential_id") val credentialId: String,
    val nickname: String? = null,
    val transports: List<String>? = null,
    @SerialName("backup_state") val backupState: Boolean? = null,
    @SerialName("created_at") val createdAt: Long? = null,
    @SerialName("last_used_at") val lastUsedAt: Long? = null,
)
