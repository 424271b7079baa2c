package so.prelude.android.auth

/** Result from completing passkey registration. */
public data class PreludePasskeyRegistration(
    val credential: PreludePasskeyCredential,
    val alreadyRegistered: Boolean,
)
