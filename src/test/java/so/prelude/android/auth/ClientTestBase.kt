package so.prelude.android.auth

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import so.prelude.android.auth.stubs.AndroidKeyStoreStandIn
import so.prelude.android.auth.stubs.AuthServerStub
import so.prelude.android.auth.stubs.openConsentPage

/** A client against a fresh stand-in of the auth server, with the host's AndroidKeyStore. */
@RunWith(RobolectricTestRunner::class)
abstract class ClientTestBase {
  protected val server = AuthServerStub().start()
  protected val client: PreludeAuthClient

  init {
    AndroidKeyStoreStandIn.install()
    client = PreludeAuthClient(RuntimeEnvironment.getApplication(), server.baseUrl)
  }

  @After
  fun stopServer() = server.stop()

  /** Signs in with the two-step OAuth API, as an app does around its own browser. */
  protected suspend fun signIn(account: String = "ada@example.com"): PreludeUser {
    val login = client.initiateOAuthLogin(InitiateOAuthLoginOptions(OAuthProvider.GOOGLE, REDIRECT_URI))
    val redirect = openConsentPage(login.authorizationUrl.toString(), account)
    return (client.finalizeOAuthLogin(login, redirect) as FinalizeOAuthLoginResult.LoggedIn).user
  }

  protected companion object {
    const val REDIRECT_URI = "myapp://oauth/callback"
  }
}
