package so.prelude.android.auth

/** Opaque challenge token for OAuth email verification. */
public class OAuthEmailChallenge internal constructor(
  internal val verificationToken: String,
) {
  /**
   * Constant text, so printing the challenge never shows the token.
   */
  override fun toString(): String = "OAuthEmailChallenge(verificationToken=<redacted>)"
}
