package so.prelude.android.auth

/** OAuth login initiation options. */
public data class InitiateOAuthLoginOptions(
  /** OAuth provider to use. */
  val provider: OAuthProvider,
  /** Redirect URI after OAuth completes. */
  val redirectUri: String,
)
