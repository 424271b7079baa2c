/*
 * Runs the client against the base class's server, one scenario per test: a two-step OAuth login
 * with a PKCE challenge, the password-change scope being read, used up and lost, a single refresh
 * and retry after a 401, and a refused refresh. Each test runs its suspend calls under runBlocking
 * and counts the server's refreshes.
 */
package so.prelude.android.auth

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

import so.prelude.android.auth.crypto.Pkce
import so.prelude.android.auth.stubs.openConsentPage

class PreludeAuthClientTest : ClientTestBase() {
  @Test
  fun twoStepOAuthLoginSignsIn(): Unit = runBlocking {
    val login = client.initiateOAuthLogin(InitiateOAuthLoginOptions(OAuthProvider.GITHUB, REDIRECT_URI))
    assertTrue(login.authorizationUrl.path.endsWith("/oauth/github/authorize"))
    // The URL must carry the challenge that Pkce derives from the verifier the login keeps, which
    // finalizing later sends.
    assertTrue(login.authorizationUrl.query.contains("code_challenge=${Pkce.codeChallenge(login.codeVerifier)}"))

    val result = client.finalizeOAuthLogin(login, openConsentPage(login.authorizationUrl.toString(), "ada@example.com"))

    // The cast fails the test if finalizing gives any other FinalizeOAuthLoginResult case.
    val user = (result as FinalizeOAuthLoginResult.LoggedIn).user
    assertEquals("ada@example.com", user.profile.userId)
    assertNotNull(user.profile.sessionId)
  }

  @Test
  fun canChangePasswordRefreshesAndReadsTheScope(): Unit = runBlocking {
    signIn()

    assertTrue(client.canChangePassword())
    // Exactly one refresh shows that the scope was read from a freshly refreshed token.
    assertEquals(1, server.refreshes.get())
  }

  @Test
  fun changePasswordConsumesTheScope(): Unit = runBlocking {
    signIn()
    // The empty password is refused without using up the scope, so the next change still succeeds.
    assertThrows(PreludeAuthError.BadRequest::class.java) { runBlocking { client.changePassword(RedactedString("")) } }

    client.changePassword(RedactedString("correct horse"))

    assertFalse(client.canChangePassword())
    assertThrows(PreludeAuthError.InsufficientScope::class.java) {
      runBlocking { client.changePassword(RedactedString("battery staple")) }
    }
  }

  @Test
  fun unauthorizedRefreshesAndRetriesOnce(): Unit = runBlocking {
    server.accessTokenTtlSeconds = -1
    signIn()
    // Every token is born expired: one refresh and one retry, then the 401 stands.
    assertThrows(PreludeAuthError.Unauthorized::class.java) { runBlocking { client.changePassword(RedactedString("a")) } }
    assertEquals(1, server.refreshes.get())

    server.accessTokenTtlSeconds = 600
    client.changePassword(RedactedString("a"))
    // The retry's refresh, then the one that drops the consumed scope.
    assertEquals(3, server.refreshes.get())
  }

  @Test
  fun refusedRefreshIsRefreshFailed(): Unit = runBlocking {
    signIn()
    // After revocation the next refresh is refused, and canChangePassword refreshes first, so the
    // refusal surfaces there.
    server.revokeSessions()

    assertThrows(PreludeAuthError.RefreshFailed::class.java) { runBlocking { client.canChangePassword() } }
  }
}
