package so.prelude.android.auth.http

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import okhttp3.OkHttpClient
import okhttp3.Request

import so.prelude.android.auth.PreludeAuthError
import so.prelude.android.auth.dpop.DPoPKeyStore

/** A response read whole: its status and its body. */
internal class HttpResult(val code: Int, val body: String)

/**
 * Wraps the sending of a request: it may change the request, send it through [proceed] more
 * than once, and look at each result before the client turns an error status into an error.
 */
internal fun interface HttpInterceptor {
    suspend fun intercept(request: Request, proceed: suspend (Request) -> HttpResult): HttpResult
}

/**
 * Sends requests off the caller's thread, each with a DPoP proof from [dpopKeyStore], and turns
 * failures into [PreludeAuthError].
 */
internal class PreludeHttpClient(
    private val okHttpClient: OkHttpClient,
    private val dpopKeyStore: DPoPKeyStore,
) {
    suspend fun sendExpectingNoBody(request: Request, interceptors: List<HttpInterceptor>) {
        send(request, interceptors)
    }

    suspend fun <T> send(request: Request, deserializer: DeserializationStrategy<T>): T =
        WIRE_JSON.decodeFromString(deserializer, send(request, emptyList()))

    private suspend fun send(request: Request, interceptors: List<HttpInterceptor>): String {
        val chain = interceptors.foldRight<HttpInterceptor, suspend (Request) -> HttpResult>(::execute) { interceptor, next ->
            { interceptor.intercept(it, next) }
        }
        val result = chain(request)
        if (result.code !in 200..299) throw PreludeAuthError.fromResponse(result.code, result.body)
        return result.body
    }

    /**
     * Signs [request] with a DPoP proof for its host, bound to the access token that it carries,
     * sends it, and records the nonce and the clock that the response tells of.
     */
    private suspend fun execute(request: Request): HttpResult = withContext(Dispatchers.IO) {
        val domain = request.url.host
        val accessToken = request.header("Authorization")?.takeIf { it.startsWith("DPoP ") }?.removePrefix("DPoP ")
        val proof = dpopKeyStore.proof(domain, request.method, dpopHtu(request, null), accessToken)
        try {
            okHttpClient.newCall(request.newBuilder().header("DPoP", proof).build()).execute().use { response ->
                dpopKeyStore.record(domain, response.header("DPoP-Nonce"), response.headers.getDate("Date")?.time)
                HttpResult(response.code, response.body?.string().orEmpty())
            }
        } catch (e: IOException) {
            throw PreludeAuthError.Network(e)
        }
    }
}

/** The error for an error [status], with the code and the message that the server's [body] gives. */
private fun PreludeAuthError.Companion.fromResponse(status: Int, body: String): PreludeAuthError {
    val error = runCatching { WIRE_JSON.parseToJsonElement(body) as? JsonObject }.getOrNull()
    val code = (error?.get("code") as? JsonPrimitive)?.contentOrNull ?: "http_$status"
    val message = (error?.get("message") as? JsonPrimitive)?.contentOrNull ?: body
    return when {
        code == "invalid_otp_code" -> PreludeAuthError.InvalidOTPCode(message)
        status == 400 -> PreludeAuthError.BadRequest(message)
        status == 401 -> PreludeAuthError.Unauthorized(message)
        status == 403 && code == "insufficient_scope" -> PreludeAuthError.InsufficientScope(message)
        status == 403 -> PreludeAuthError.Forbidden(message)
        status == 404 -> PreludeAuthError.NotFound(message)
        status == 409 -> PreludeAuthError.Conflict(message)
        status == 429 -> PreludeAuthError.RateLimited(message)
        status >= 500 -> PreludeAuthError.InternalServerError(message)
        else -> PreludeAuthError.Generic(code, message)
    }
}
