package so.prelude.android.auth.social

/** What [OAuthRedirectActivity] does next: complete the pending login, or open the consent page. */
internal sealed class RedirectStep {
    data class Complete(val result: Result<String>) : RedirectStep()

    data class Launch(val authUrl: String) : RedirectStep()
}
