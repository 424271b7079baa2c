package so.prelude.android.auth

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import so.prelude.android.auth.crypto.JwtDecoder
import so.prelude.android.auth.crypto.Pkce
import so.prelude.android.auth.dpop.DPoPKeyStore
import so.prelude.android.auth.dpop.newDPoPKeyStore
import so.prelude.android.auth.http.CheckOTPRequestBody
import so.prelude.android.auth.http.HttpInterceptor
import so.prelude.android.auth.http.JSON_MEDIA_TYPE
import so.prelude.android.auth.http.PreludeHttpClient
import so.prelude.android.auth.http.SessionResponse
import so.prelude.android.auth.http.WIRE_JSON
import so.prelude.android.auth.social.CustomTabsAuthPresenter
import so.prelude.android.auth.social.OAuthLoginGate
import so.prelude.android.auth.social.OAuthLoginOptions
import so.prelude.android.auth.social.WebAuthPresenting

/**
 * Signs users in to the auth server at [baseUrl] and keeps their session.
 *
 * Every request carries a DPoP proof from [dpopKeyStore]; session requests also carry the
 * access token, as `Authorization: DPoP <token>`.
 */
public class PreludeAuthClient(
  context: Context,
  baseUrl: String,
  dpopKeyStore: DPoPKeyStore = newDPoPKeyStore(context),
) {
  private val baseUrl: HttpUrl = baseUrl.toHttpUrl()
  private val webAuthPresenter: WebAuthPresenting = CustomTabsAuthPresenter(context.applicationContext)
  internal val httpClient = PreludeHttpClient(OkHttpClient(), dpopKeyStore)
  internal val inflightRefresh = InflightRefresh()
  internal var activeStepUp: PreludeStepUpChallenge? = null

  @Volatile private var refreshToken: String? = null
  @Volatile private var cachedUser: PreludeUser? = null

  /**
   * Puts the session's access token on a request, refreshing first when none is cached. On a
   * 401 it refreshes once and sends the request again.
   */
  internal val autoRefreshInterceptor = HttpInterceptor { request, proceed ->
    val user = cachedUser ?: inflightRefresh.replace { doRefresh() }
    val result = proceed(request.withAccessToken(user.accessToken))
    if (result.code != 401) return@HttpInterceptor result
    val refreshed = inflightRefresh.replace {
      invalidateCache()
      doRefresh()
    }
    proceed(request.withAccessToken(refreshed.accessToken))
  }

  /** Starts an OAuth login: a PKCE verifier and the authorization URL at the auth server. */
  public fun initiateOAuthLogin(options: InitiateOAuthLoginOptions): OAuthLoginContext {
    val verifier = Pkce.generateCodeVerifier()
    val url = url("oauth/${options.provider.wireValue}/authorize").newBuilder()
      .addQueryParameter("redirect_uri", options.redirectUri)
      .addQueryParameter("code_challenge", Pkce.codeChallenge(verifier))
      .addQueryParameter("code_challenge_method", "S256")
      .build()
    return OAuthLoginContext(url.toUrl(), verifier)
  }

  /**
   * Exchanges the `code` of the [redirect] that ended the consent page, with the verifier of
   * [context], for a session, or for an email challenge where the server asks for one.
   */
  public suspend fun finalizeOAuthLogin(context: OAuthLoginContext, redirect: String): FinalizeOAuthLoginResult {
    val code = Uri.parse(redirect).getQueryParameter("code")
      ?: throw PreludeAuthError.BadRequest("the redirect carries no code")
    val request = post("oauth/token", buildJsonObject {
      put("code", code)
      put("code_verifier", context.codeVerifier)
    }.toString())
    val session = httpClient.send(request, SessionResponse.serializer())
    session.verificationToken?.let { return FinalizeOAuthLoginResult.OtpRequired(OAuthEmailChallenge(it), session.email) }
    return FinalizeOAuthLoginResult.LoggedIn(startSession(session))
  }

  /**
   * Completes an OAuth login whose email the server asked to verify, with the [code] that was
   * sent to it. A wrong code throws [PreludeAuthError.InvalidOTPCode].
   */
  public suspend fun checkOAuthEmailOTP(challenge: OAuthEmailChallenge, code: String): PreludeUser {
    val body = WIRE_JSON.encodeToString(CheckOTPRequestBody.serializer(), CheckOTPRequestBody(code))
    val request = post("oauth/email/check", body).newBuilder()
      .header("Authorization", "Bearer ${challenge.verificationToken}")
      .build()
    return startSession(httpClient.send(request, SessionResponse.serializer()))
  }

  /**
   * OAuth login in one call: presents the consent page and finalizes with its redirect. Only one
   * runs at a time; a second one meanwhile throws [PreludeAuthError.Conflict].
   */
  public suspend fun loginWithOAuth(options: OAuthLoginOptions): FinalizeOAuthLoginResult {
    if (!OAuthLoginGate.acquire()) throw PreludeAuthError.Conflict("an OAuth login is already in progress")
    try {
      val context = initiateOAuthLogin(InitiateOAuthLoginOptions(options.provider, options.redirectUri))
      val callbackScheme = Uri.parse(options.redirectUri).scheme.orEmpty()
      return finalizeOAuthLogin(context, webAuthPresenter.authenticate(context.authorizationUrl, callbackScheme))
    } finally {
      OAuthLoginGate.release()
    }
  }

  /** A request to the session API at [path]; [autoRefreshInterceptor] adds the access token. */
  internal fun buildSessionRequest(path: String): Request.Builder = Request.Builder().url(url(path))

  internal fun invalidateCache() {
    cachedUser = null
  }

  /**
   * Exchanges the session's refresh token for a new access token and caches the user. A refresh
   * that the server refuses throws [PreludeAuthError.RefreshFailed].
   */
  internal suspend fun doRefresh(): PreludeUser {
    val token = refreshToken ?: throw PreludeAuthError.RefreshFailed("no session")
    val session = try {
      httpClient.send(post("session/refresh", buildJsonObject { put("refresh_token", token) }.toString()), SessionResponse.serializer())
    } catch (e: PreludeAuthError) {
      throw e as? PreludeAuthError.Network ?: PreludeAuthError.RefreshFailed(e.message.orEmpty())
    }
    return startSession(session)
  }

  private fun startSession(session: SessionResponse): PreludeUser {
    session.refreshToken?.let { refreshToken = it }
    val accessToken = session.accessToken ?: throw PreludeAuthError.Generic("no_access_token", "the server sent no access token")
    val claims = JwtDecoder.decode(accessToken).payload
    val user = PreludeUser(accessToken, PreludeProfile(userId = claims.string("sub"), sessionId = claims.string("sid")))
    cachedUser = user
    return user
  }

  private fun url(path: String): HttpUrl = baseUrl.newBuilder().addPathSegments(path).build()

  private fun post(path: String, json: String): Request =
    Request.Builder().url(url(path)).post(json.toRequestBody(JSON_MEDIA_TYPE)).build()

  private fun Request.withAccessToken(token: String): Request = newBuilder().header("Authorization", "DPoP $token").build()

  private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

  /** The one refresh in flight: [replace] waits for an earlier one to end, then runs in its place. */
  internal class InflightRefresh {
    private val mutex = Mutex()

    suspend fun <T> replace(block: suspend () -> T): T = mutex.withLock { block() }
  }
}
