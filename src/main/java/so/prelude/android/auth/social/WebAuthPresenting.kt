package so.prelude.android.auth.social

import java.net.URL

/** Shows the provider's consent page and gives back the redirect that ends it. */
public interface WebAuthPresenting {
    /**
     * Opens [authorizationUrl] and returns the redirect URI, whose scheme is [callbackScheme],
     * that the consent page answers with.
     */
    public suspend fun authenticate(authorizationUrl: URL, callbackScheme: String): String
}
