package so.prelude.android.auth.social

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CompletableDeferred
import so.prelude.android.auth.PreludeAuthError

/**
 * Drives the provider login (the Custom Tabs consent page). On entry it reads the authorize URL
 * from `EXTRA_AUTH_URL` and launches it; when the redirect lands back here the pending result is
 * completed with it, otherwise with `PreludeAuthError.Cancelled`, and the activity finishes.
 *
 * The pending result is one-shot in-process state set through [setPending] before the activity is
 * started.
 */
public class OAuthRedirectActivity : ComponentActivity() {

    /**
     * This is not kept in savedInstanceState, so a recreated activity starts with false.
     */
    private var authStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireNotNull(pendingResult) { "OAuthRedirectActivity launched without a pending Result. Call setPending() before startActivity()." }

        // The redirect lands in a new instance, without the extra: onResume completes with it.
        if (intent.data != null && !intent.hasExtra(EXTRA_AUTH_URL)) return

        val authUrl = try {
            requireNotNull(intent.getStringExtra(EXTRA_AUTH_URL))
        } catch (e: Exception) {
            // CompletableDeferred keeps only its first completion; later complete calls return
            // false and change nothing.
            pendingResult?.complete(Result.failure(e))
            finish()
            return
        }

        val currentUri = intent.data
        if (currentUri?.scheme == Uri.parse(authUrl).scheme) {
            val redirect = acceptedRedirect(currentUri)
            // Because this is set before redirectStep, this path completes with either the
            // redirect or Cancelled.
            authStarted = true
            when (val step = redirectStep(authStarted, authUrl, redirect)) {
                is RedirectStep.Complete -> {
                    pendingResult?.complete(step.result)
                    finish()
                }
                is RedirectStep.Launch -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(step.authUrl)))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val authUrl = intent.getStringExtra(EXTRA_AUTH_URL)
        // A data URI with a different scheme counts as no redirect, so an already-started login
        // ends as Cancelled.
        val redirect = acceptedRedirect(intent.data)
        when (val step = redirectStep(authStarted, authUrl, redirect)) {
            is RedirectStep.Complete -> {
                pendingResult?.complete(step.result)
                finish()
            }
            is RedirectStep.Launch -> {
                if (authUrl == null) {
                    // redirectStep returns Launch only when its authUrl param was non-null.
                    error("redirectStep returned Launch with a null authUrl")
                }
                authStarted = true
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)))
            }
        }
    }

    private fun acceptedRedirect(uri: Uri?): String? {
        // When no callback scheme is expected, any data URI is accepted as the redirect.
        val expected = pendingCallbackScheme ?: return uri?.toString()
        // The scheme match ignores case, and a URI without a scheme never matches.
        return uri?.takeIf { it.scheme.equals(expected, ignoreCase = true) }?.toString()
    }

    companion object {
        internal const val EXTRA_AUTH_URL = "so.prelude.android.auth.social.AUTH_URL"
        /**
         * Only one login can be pending. setPending replaces an earlier deferred without
         * completing it.
         */
        private var pendingResult: CompletableDeferred<Result<String>>? = null
        private var pendingCallbackScheme: String? = null

        internal fun setPending(value: CompletableDeferred<Result<String>>?) {
            pendingResult = value
            pendingCallbackScheme = null
        }

        internal fun setPending(value: CompletableDeferred<Result<String>>?, callbackScheme: String?) {
            pendingResult = value
            pendingCallbackScheme = callbackScheme
        }
    }
}

/**
 * Decides the next step: a received redirect completes the login, an unstarted login with an
 * authorize URL is launched, anything else is a cancellation.
 */
internal fun redirectStep(authStarted: Boolean, authUrl: String?, redirect: String?): RedirectStep =
    when {
        // A redirect takes priority, even when authStarted is false.
        redirect != null -> RedirectStep.Complete(Result.success(redirect))
        !authStarted && authUrl != null -> RedirectStep.Launch(authUrl)
        else -> RedirectStep.Complete(Result.failure(PreludeAuthError.Cancelled()))
    }
