/*
 * Drives one PreludeAuthClient through a fixed script against an AuthServerStub: a two-step OAuth
 * login, password changes, a look at the last DPoP proof, then one-call OAuth logins through
 * signInThroughBrowser. Every call goes through step, which prints the outcome and turns a
 * PreludeAuthError into null so the script goes on. Any other exception ends the test. main runs
 * the class with JUnitCore and maps the outcome to the exit code.
 */
package so.prelude.android.auth.example

import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import so.prelude.android.auth.FinalizeOAuthLoginResult
import so.prelude.android.auth.InitiateOAuthLoginOptions
import so.prelude.android.auth.OAuthProvider
import so.prelude.android.auth.PreludeAuthClient
import so.prelude.android.auth.PreludeAuthError
import so.prelude.android.auth.PreludeUser
import so.prelude.android.auth.RedactedString
import so.prelude.android.auth.canChangePassword
import so.prelude.android.auth.changePassword
import so.prelude.android.auth.crypto.JwtDecoder
import so.prelude.android.auth.social.OAuthLoginOptions
import so.prelude.android.auth.stubs.AndroidKeyStoreStandIn
import so.prelude.android.auth.stubs.AuthServerStub
import so.prelude.android.auth.stubs.openConsentPage
import so.prelude.android.auth.stubs.signInThroughBrowser

/**
 * loginWithOAuth takes this URI's scheme, myapp, as the callback scheme.
 */
private const val REDIRECT_URI = "myapp://oauth/callback"

/**
 * The library's example, run under Robolectric as the Android host by `main` below. It signs in
 * against the auth server's stand-in, changes the password, and prints each step's result.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run(): Unit = runBlocking {
    // Installed before any request, because each proof takes its key from the AndroidKeystore on
    // first use.
    AndroidKeyStoreStandIn.install()
    val server = AuthServerStub().start()
    val client = PreludeAuthClient(RuntimeEnvironment.getApplication(), server.baseUrl)
    // The finally stops the server even when a non-PreludeAuthError, such as a failed cast, ends
    // the script.
    try {
      println("== Two-step OAuth login, then the password")
      val login = client.initiateOAuthLogin(InitiateOAuthLoginOptions(OAuthProvider.GOOGLE, REDIRECT_URI))
      val redirect = openConsentPage(login.authorizationUrl.toString(), "ada@example.com")
      step("finalizeOAuthLogin") { client.finalizeOAuthLogin(login, redirect) }
      step("canChangePassword") { client.canChangePassword() }
      // This call is expected to fail; step prints the error and the script continues.
      step("changePassword(empty)") { client.changePassword(RedactedString("")) }
      step("changePassword(new)") { client.changePassword(RedactedString("correct horse battery")) }
      step("canChangePassword") { client.canChangePassword() }
      step("changePassword(again)") { client.changePassword(RedactedString("staple")) }

      println("== The DPoP proof of that last request")
      // The proof of changePassword(again) is decoded here, but its signature is not verified.
      val proof = JwtDecoder.decode(server.lastProof!!)
      println("header: ${proof.header}")
      println("claims: ${proof.payload}")

      println("== loginWithOAuth through OAuthRedirectActivity and the consent page")
      val options = OAuthLoginOptions(OAuthProvider.GITHUB, REDIRECT_URI)
      // step returns null on an error, so the cast then throws and ends the run.
      val otp = step("loginWithOAuth(unverified email)") {
        signInThroughBrowser("grace@example.com", emailVerified = false) { client.loginWithOAuth(options) }
      } as FinalizeOAuthLoginResult.OtpRequired
      step("checkOAuthEmailOTP(wrong code)") { client.checkOAuthEmailOTP(otp.challenge, "000000") }
      // getValue throws where nothing was mailed to that address; last() is the newest code.
      val code = server.outbox.getValue(otp.email!!).last()
      step("checkOAuthEmailOTP(code from the outbox)") { client.checkOAuthEmailOTP(otp.challenge, code) }
      step("loginWithOAuth(verified email)") {
        signInThroughBrowser("ada@example.com", emailVerified = true) { client.loginWithOAuth(options) }
      }
      // OAuthLoginTest expects this call to end in Cancelled.
      step("loginWithOAuth(redirect with another scheme)") {
        signInThroughBrowser("ada@example.com", true, redirectScheme = "otherapp") { client.loginWithOAuth(options) }
      }
    } finally {
      server.stop()
    }
  }

  /** Prints the step's result or error, and gives the result. */
  private suspend fun step(name: String, block: suspend () -> Any): Any? =
    try {
      block().also {
        val shown = when (it) {
          is FinalizeOAuthLoginResult.LoggedIn -> "signed in as ${it.user.profile.userId}"
          is PreludeUser -> "signed in as ${it.profile.userId}"
          // Any block whose result is Unit prints as success.
          Unit -> "success"
          else -> it
        }
        println("$name: $shown")
      }
    } catch (e: PreludeAuthError) {
      // The output shows the error's class and message, and the step's result is null.
      println("$name: ${e::class.simpleName} (${e.message})")
      null
    }
}

fun main() {
  val result = JUnitCore().run(Example::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
