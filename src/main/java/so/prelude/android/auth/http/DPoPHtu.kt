package so.prelude.android.auth.http

import okhttp3.Request

/**
 * The DPoP `htu` (HTTP target URI) claim.
 *
 * The query and fragment are stripped from the request URL, so they are
 * excluded from the proof. Without [hostOverride] the stripped URL is used
 * as is; with a non-empty [hostOverride], the URL's scheme and encoded path
 * are kept and the override replaces the authority. The override is expected
 * to be pre-normalized to match exactly what the server reconstructs; any
 * normalization beyond query/fragment stripping (default-port elision,
 * case-fold, empty-path -> "/") is the caller's responsibility.
 */
internal fun dpopHtu(request: Request, hostOverride: String?): String {
    val stripped = request.url.newBuilder().query(null).fragment(null).build()
    // Null and empty both mean no override, keeping the URL's own host and port.
    if (hostOverride.isNullOrEmpty()) return stripped.toString()
    return "${stripped.scheme}://$hostOverride${stripped.encodedPath}"
}
