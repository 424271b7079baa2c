package so.prelude.android.auth

/**
 * Outcome of finalizing an OAuth login: either the user is logged in, or an OTP challenge
 * must be completed first.
 */
public sealed interface FinalizeOAuthLoginResult {
    public data class LoggedIn(val user: PreludeUser) : FinalizeOAuthLoginResult

    /**
     * The email is nullable, so callers must handle an absent address.
     */
    public data class OtpRequired(val challenge: OAuthEmailChallenge, val email: String?) : FinalizeOAuthLoginResult
}
