package so.prelude.android.auth

import so.prelude.android.auth.http.PasskeyCredentialResponse

/**
 * Wire projection: `http.PasskeyCredentialResponse` -> [PreludePasskeyCredential].
 *
 * Missing transports become an empty list, a missing backup state becomes
 * `false` and missing timestamps become `0`.
 */
internal fun PasskeyCredentialResponse.toPublic(): PreludePasskeyCredential =
  PreludePasskeyCredential(
    credentialId,
    nickname,
    transports ?: emptyList(),
    backupState ?: false,
    createdAt ?: 0L,
    lastUsedAt ?: 0L,
  )
