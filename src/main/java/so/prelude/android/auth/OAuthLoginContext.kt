package so.prelude.android.auth

import java.net.URL

/**
 * Opaque OAuth login context.
 *
 * Carries the PKCE code verifier and authorization URL.
 */
public class OAuthLoginContext internal constructor(
  public val authorizationUrl: URL,
  internal val codeVerifier: String,
)
