package so.prelude.android.auth.social

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred
import java.net.URL

/**
 * [WebAuthPresenting] backed by a Custom Tabs consent page launched via [OAuthRedirectActivity].
 * Returns the redirect the activity receives.
 *
 * On cancel the activity completes the pending result with `PreludeAuthError.Cancelled`; the pending
 * result is cleared in a `finally` so a later login isn't wedged.
 */
public class CustomTabsAuthPresenter internal constructor(private val context: Context) : WebAuthPresenting {

    override suspend fun authenticate(authorizationUrl: URL, callbackScheme: String): String {
        val deferred = CompletableDeferred<Result<String>>()
        // This must run before startActivity, because onCreate throws if no pending result is set.
        OAuthRedirectActivity.setPending(deferred, callbackScheme)
        val intent = Intent(context, OAuthRedirectActivity::class.java)
            .putExtra(OAuthRedirectActivity.EXTRA_AUTH_URL, authorizationUrl.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            return deferred.await().getOrThrow()
        } finally {
            // This also runs when the coroutine is cancelled. The single-argument overload also
            // clears the expected callback scheme.
            OAuthRedirectActivity.setPending(null)
        }
    }
}
