package so.prelude.android.auth

/** Passkey credential metadata. */
public data class PreludePasskeyCredential(
    val credentialId: String,
    val nickname: String?,
    val transports: List<String>,
    val backupState: Boolean,
    val createdAt: Long,
    val lastUsedAt: Long,
)
