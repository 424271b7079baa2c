package so.prelude.android.auth.stubs

import android.content.Intent
import android.net.Uri

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.yield

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import so.prelude.android.auth.social.OAuthRedirectActivity

/**
 * Stand-in for the user's browser at the consent page that [authorizationUrl] opens: signs in
 * there as [account], whose email the provider has verified or not, and gives the redirect URI
 * that the page answers with.
 */
fun openConsentPage(authorizationUrl: String, account: String, emailVerified: Boolean = true): String {
    val browser = OkHttpClient.Builder().followRedirects(false).build()
    browser.newCall(Request.Builder().url(authorizationUrl).build()).execute().use { check(it.code == 200) }
    val form = FormBody.Builder().add("account", account)
    if (emailVerified) form.add("email_verified", "on")
    val signIn = Request.Builder().url(authorizationUrl).post(form.build()).build()
    return browser.newCall(signIn).execute().use { checkNotNull(it.header("Location")) }
}

/**
 * Stand-in for the Android system and the browser around OAuthRedirectActivity, under
 * Robolectric, while [login], the app's call, waits for the redirect: starts the activity intent
 * that the presenter started, signs in at the consent page that the activity's VIEW intent opens,
 * and delivers the redirect, with [redirectScheme] in place of its own where given, to
 * OAuthRedirectActivity as a VIEW intent, as the system does, then brings the first activity back.
 * Gives what [login] gives.
 */
suspend fun <T> signInThroughBrowser(
    account: String,
    emailVerified: Boolean,
    redirectScheme: String? = null,
    login: suspend () -> T,
): T = coroutineScope {
    val result = async { login() }
    yield()
    val application = shadowOf(RuntimeEnvironment.getApplication())
    val first = Robolectric.buildActivity(OAuthRedirectActivity::class.java, application.nextStartedActivity).setup()
    val redirect = openConsentPage(application.nextStartedActivity.dataString!!, account, emailVerified)
    first.pause().stop()
    val delivered = redirectScheme?.let { redirect.replaceBefore(':', it) } ?: redirect
    Robolectric.buildActivity(OAuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(delivered))).setup()
    // The redirect's instance has finished; the first one comes back unless it finished too.
    if (!first.get().isFinishing) first.restart().resume()
    result.await()
}
