package so.prelude.android.auth.social

import so.prelude.android.auth.OAuthProvider

/** Options for an OAuth login. */
public data class OAuthLoginOptions(
    public val provider: OAuthProvider,
    public val redirectUri: String,
)
