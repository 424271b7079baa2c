package so.prelude.android.auth.stubs

import java.math.BigInteger
import java.net.InetAddress
import java.net.URLDecoder
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the auth server, which can't be had here: a small HTTP server of the project's
 * own, on 127.0.0.1 at a free port, started in-process by the example and the tests.
 *
 * - `oauth/{provider}/authorize`, the consent page, stands in for the provider: it takes the
 *   account (an email address) that the user signs in as, and whether the provider has verified
 *   it, and redirects to the redirect URI with a one-time code bound to the code challenge.
 * - `oauth/token` exchanges a code, with the verifier whose S256 is its challenge, for a session;
 *   for an unverified email, for a verification token, and puts a code into [outbox].
 * - `oauth/email/check` takes the verification token and that code, and gives a session.
 * - `session/refresh` gives a new access token for a session's refresh token.
 * - `me/password/reset` sets the account's password. It needs the `prld:pwd:write` scope, which
 *   a session gets when it signs in and loses once it has changed the password.
 *
 * All but the consent page need a valid DPoP proof, and each answer carries a new `DPoP-Nonce`.
 * Access tokens are HS256 JWTs with sub, sid, scope and exp.
 */
class AuthServerStub : Dispatcher() {
    /** The codes sent to each email address, the newest last: the users' mailboxes. */
    val outbox = ConcurrentHashMap<String, MutableList<String>>()

    /** The nonces issued, the newest last. */
    val issuedNonces: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The DPoP proof of the latest request. */
    @Volatile var lastProof: String? = null

    /** How long the access tokens issued from now on live. */
    @Volatile var accessTokenTtlSeconds = 600L

    /** How far ahead of this machine's clock the server's `Date` header runs. */
    @Volatile var clockOffsetMs = 0L

    val refreshes = AtomicInteger()

    private class Grant(val account: String, val challenge: String, val emailVerified: Boolean)

    private class Session(val id: String, val account: String) {
        @Volatile var scope = "openid prld:pwd:write"
    }

    private val server = MockWebServer().also { it.dispatcher = this }
    private val secret = SecretKeySpec(randomToken().toByteArray(), "HmacSHA256")
    private val codes = ConcurrentHashMap<String, Grant>()
    private val verifications = ConcurrentHashMap<String, Pair<String, String>>()
    private val sessionsByRefreshToken = ConcurrentHashMap<String, Session>()
    private val passwords = ConcurrentHashMap<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    fun start(): AuthServerStub = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }

    fun stop() = server.shutdown()

    /** Ends every session: their refresh tokens are refused from now on. */
    fun revokeSessions() = sessionsByRefreshToken.clear()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (path.endsWith("/authorize")) return consentPage(request)
        val response = proofError(request)?.let { error(401, "invalid_dpop_proof", it) } ?: when (path) {
            "/oauth/token" -> exchange(request.json())
            "/oauth/email/check" -> checkEmail(request)
            "/session/refresh" -> refresh(request.json())
            "/me/password/reset" -> resetPassword(request)
            else -> error(404, "not_found", "no $path here")
        }
        val date = Instant.ofEpochMilli(System.currentTimeMillis() + clockOffsetMs).atOffset(ZoneOffset.UTC)
        return response
            .setHeader("DPoP-Nonce", randomToken().also { issuedNonces += it })
            .setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(date))
    }

    private fun consentPage(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (request.method == "GET") {
            return MockResponse().setHeader("Content-Type", "text/html").setBody(
                """<form method="post">Account <input name="account"> """ +
                    """<label><input type="checkbox" name="email_verified"> email verified</label> <button>Sign in</button></form>""",
            )
        }
        val form = request.body.readUtf8().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val code = randomToken()
        codes[code] = Grant(form.getValue("account"), url.queryParameter("code_challenge")!!, form["email_verified"] == "on")
        return MockResponse().setResponseCode(302).setHeader("Location", "${url.queryParameter("redirect_uri")}?code=$code")
    }

    private fun exchange(body: JsonObject): MockResponse {
        val grant = codes.remove(body.string("code").orEmpty()) ?: return error(400, "invalid_grant", "unknown or used code")
        if (sha256(body.string("code_verifier").orEmpty()) != grant.challenge) {
            return error(400, "invalid_grant", "the verifier does not match the code challenge")
        }
        if (grant.emailVerified) return newSession(grant.account)
        val token = randomToken()
        val code = (100_000 + random.nextInt(900_000)).toString()
        verifications[token] = grant.account to code
        outbox.getOrPut(grant.account) { Collections.synchronizedList(mutableListOf()) } += code
        return json(200, buildJsonObject {
            put("verification_token", token)
            put("email", grant.account)
        })
    }

    private fun checkEmail(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty()
        val (account, code) = verifications[token] ?: return error(401, "invalid_token", "unknown verification token")
        if (request.json().string("code") != code) return error(400, "invalid_otp_code", "the code is wrong")
        verifications.remove(token)
        return newSession(account)
    }

    private fun newSession(account: String): MockResponse {
        val refreshToken = randomToken()
        val session = Session(randomToken(), account).also { sessionsByRefreshToken[refreshToken] = it }
        return json(200, buildJsonObject {
            put("access_token", accessToken(session))
            put("refresh_token", refreshToken)
        })
    }

    private fun refresh(body: JsonObject): MockResponse {
        val session = sessionsByRefreshToken[body.string("refresh_token").orEmpty()]
            ?: return error(401, "invalid_grant", "unknown refresh token")
        refreshes.incrementAndGet()
        return json(200, buildJsonObject { put("access_token", accessToken(session)) })
    }

    private fun resetPassword(request: RecordedRequest): MockResponse {
        val claims = verifiedClaims(request.getHeader("Authorization")?.removePrefix("DPoP "))
            ?: return error(401, "invalid_token", "the access token is missing, invalid or expired")
        val session = sessionsByRefreshToken.values.find { it.id == claims.string("sid") }
            ?: return error(401, "invalid_token", "the session has ended")
        if ("prld:pwd:write" !in claims.string("scope").orEmpty().split(' ')) {
            return error(403, "insufficient_scope", "the prld:pwd:write scope is missing")
        }
        val password = request.json().string("password").orEmpty()
        if (password.isEmpty()) return error(400, "invalid_password", "the password is empty")
        passwords[session.account] = password
        session.scope = "openid"
        return MockResponse().setResponseCode(204)
    }

    private fun accessToken(session: Session): String {
        val claims = buildJsonObject {
            put("sub", session.account)
            put("sid", session.id)
            put("scope", session.scope)
            put("exp", System.currentTimeMillis() / 1000 + accessTokenTtlSeconds)
        }
        val signingInput = base64Url("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + base64Url(claims.toString().toByteArray())
        return signingInput + "." + base64Url(hmac(signingInput))
    }

    /** The claims of an access token issued here that has not expired, or null. */
    private fun verifiedClaims(token: String?): JsonObject? = runCatching {
        val parts = token!!.split('.')
        check(MessageDigest.isEqual(hmac("${parts[0]}.${parts[1]}"), decodeBase64Url(parts[2])))
        decodeJson(parts[1]).takeIf { it.string("exp")!!.toLong() > System.currentTimeMillis() / 1000 }
    }.getOrNull()

    /** Why the request's DPoP proof is not valid, or null where it is. */
    private fun proofError(request: RecordedRequest): String? = runCatching {
        val proof = request.getHeader("DPoP") ?: return "no DPoP proof"
        lastProof = proof
        val parts = proof.split('.')
        val header = decodeJson(parts[0])
        val claims = decodeJson(parts[1])
        val jwk = header.getValue("jwk").jsonObject
        if (header.string("typ") != "dpop+jwt" || header.string("alg") != "ES256") return "not an ES256 dpop+jwt"
        if (jwk.string("kty") != "EC" || jwk.string("crv") != "P-256") return "not a P-256 key"
        val point = ECPoint(BigInteger(1, decodeBase64Url(jwk.string("x")!!)), BigInteger(1, decodeBase64Url(jwk.string("y")!!)))
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
            initVerify(KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, P256)))
            update("${parts[0]}.${parts[1]}".toByteArray())
        }
        val accessToken = request.getHeader("Authorization")?.takeIf { it.startsWith("DPoP ") }?.removePrefix("DPoP ")
        val nonce = claims.string("nonce")
        when {
            !signature.verify(decodeBase64Url(parts[2])) -> "the signature does not verify against the jwk"
            claims.string("htm") != request.method -> "htm is not ${request.method}"
            claims.string("htu") != "http://${request.getHeader("Host")}${request.requestUrl!!.encodedPath}" -> "htu is not this URL"
            claims.string("ath") != accessToken?.let(::sha256) -> "ath does not match the access token"
            nonce != null && nonce !in issuedNonces -> "the nonce was not issued here"
            else -> null
        }
    }.getOrElse { "malformed DPoP proof: ${it.message}" }

    private fun hmac(input: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(secret)
        doFinal(input.toByteArray())
    }

    private fun error(status: Int, code: String, message: String) = json(status, buildJsonObject {
        put("code", code)
        put("message", message)
    })

    private fun json(status: Int, body: JsonObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun RecordedRequest.json(): JsonObject = Json.parseToJsonElement(body.readUtf8()).jsonObject

    private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

    private fun decodeJson(part: String): JsonObject = Json.parseToJsonElement(String(decodeBase64Url(part))).jsonObject

    private companion object {
        val random = SecureRandom()
        val P256: ECParameterSpec = AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)

        fun randomToken(): String = base64Url(ByteArray(16).also(random::nextBytes))

        fun sha256(text: String): String = base64Url(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

        fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun decodeBase64Url(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
    }
}
