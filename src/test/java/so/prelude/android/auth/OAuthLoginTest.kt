/*
 * Tests loginWithOAuth where signInThroughBrowser completes the consent page. A verified email
 * signs in, while an unverified one needs the mailed code. A second login while one is pending is
 * refused through OAuthLoginGate. Closing the page or redirecting with another scheme ends in
 * Cancelled.
 */
package so.prelude.android.auth

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import so.prelude.android.auth.social.OAuthLoginOptions
import so.prelude.android.auth.social.OAuthRedirectActivity
import so.prelude.android.auth.stubs.signInThroughBrowser

class OAuthLoginTest : ClientTestBase() {
  private val options = OAuthLoginOptions(OAuthProvider.GITHUB, REDIRECT_URI)

  @Test
  fun loginWithOAuthSignsInThroughTheRedirectActivity(): Unit = runBlocking {
    val result = signInThroughBrowser("ada@example.com", emailVerified = true) { client.loginWithOAuth(options) }

    assertEquals("ada@example.com", (result as FinalizeOAuthLoginResult.LoggedIn).user.profile.userId)
  }

  @Test
  fun unverifiedEmailIsCompletedWithTheMailedCode(): Unit = runBlocking {
    val result = signInThroughBrowser("grace@example.com", emailVerified = false) { client.loginWithOAuth(options) }

    val otp = result as FinalizeOAuthLoginResult.OtpRequired
    assertEquals("grace@example.com", otp.email)
    // A wrong code leaves the challenge usable, so the right code still completes it.
    assertThrows(PreludeAuthError.InvalidOTPCode::class.java) { runBlocking { client.checkOAuthEmailOTP(otp.challenge, "000000") } }
    val user = client.checkOAuthEmailOTP(otp.challenge, server.outbox.getValue("grace@example.com").last())
    assertEquals("grace@example.com", user.profile.userId)
  }

  @Test
  fun secondLoginWhileOneIsPendingIsRefused(): Unit = runBlocking {
    val first = async { client.loginWithOAuth(options) }
    // yield lets the first login take the gate before the second one tries.
    yield()

    assertThrows(PreludeAuthError.Conflict::class.java) { runBlocking { client.loginWithOAuth(options) } }
    // Cancelling the first login releases the gate through its finally.
    first.cancel()
  }

  @Test
  fun closingTheConsentPageCancelsTheLogin() {
    assertThrows(PreludeAuthError.Cancelled::class.java) {
      runBlocking {
        val login = async { client.loginWithOAuth(options) }
        yield()
        // The pending login started an activity; its intent is taken back to build
        // OAuthRedirectActivity.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(OAuthRedirectActivity::class.java, started).setup()
        assertFalse(activity.get().isFinishing)
        // This round trip brings no redirect, which the test treats as the user closing the page
        // and expects Cancelled from.
        activity.pause().stop().restart().resume()
        login.await()
      }
    }
  }

  @Test
  fun redirectWithAnotherSchemeIsCancelled() {
    assertThrows(PreludeAuthError.Cancelled::class.java) {
      runBlocking { signInThroughBrowser("ada@example.com", true, redirectScheme = "otherapp") { client.loginWithOAuth(options) } }
    }
  }
}
