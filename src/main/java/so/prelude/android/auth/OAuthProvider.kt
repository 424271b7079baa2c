package so.prelude.android.auth

/** Supported OAuth providers. */
public enum class OAuthProvider(internal val wireValue: String) {
  /** Google OAuth. */
  GOOGLE("google"),

  /** Apple OAuth. */
  APPLE("apple"),

  /** Microsoft OAuth. */
  MICROSOFT("microsoft"),

  /** GitHub OAuth. */
  GITHUB("github"),

  /** Okta OAuth. */
  OKTA("okta"),

  /** Facebook OAuth. */
  FACEBOOK("facebook"),
}
