package so.prelude.android.auth

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import okhttp3.RequestBody.Companion.toRequestBody

import so.prelude.android.auth.crypto.JwtDecoder
import so.prelude.android.auth.http.ChangePasswordRequestBody
import so.prelude.android.auth.http.JSON_MEDIA_TYPE
import so.prelude.android.auth.http.WIRE_JSON

/**
 * Public `PreludeAuthClient.changePassword` extension.
 *
 * Authenticated end-user password rotation via `POST me/password/reset`.
 * The body contains the NEW password only — the old password is NOT sent.
 */
public suspend fun PreludeAuthClient.changePassword(newPassword: RedactedString) {
  val body =
    WIRE_JSON.encodeToString(
      ChangePasswordRequestBody.serializer(),
      ChangePasswordRequestBody(newPassword.value),
    )

  val request =
    buildSessionRequest("me/password/reset")
      .method("POST", body.toRequestBody(JSON_MEDIA_TYPE))
      .build()
  // The active step-up is cleared whether or not the request succeeds.
  try {
    httpClient.sendExpectingNoBody(request, listOf(autoRefreshInterceptor))
  } finally {
    activeStepUp = null
  }
  // Runs only after a successful request, because a failed send throws past this line.
  dropConsumedScopeAfterChangePassword()
}

/**
 * Whether the current access token, after a refresh, carries the
 * `prld:pwd:write` scope.
 *
 * Returns `false` when the `scope` claim is absent or not a string.
 */
public suspend fun PreludeAuthClient.canChangePassword(): Boolean {
  // Refresh first so the scope claim reflects the current session.
  val user =
    inflightRefresh.replace {
      invalidateCache()
      doRefresh()
    }
  val scope =
    (JwtDecoder.decode(user.accessToken).payload["scope"] as? JsonPrimitive)
      ?.takeIf { it.isString }
      ?.contentOrNull
      ?: return false
  // The scope is space-separated, so "openid prld:pwd:write" yields true, while an empty string
  // yields false.
  return scope.split(' ').contains("prld:pwd:write")
}

/**
 * Refreshes the session so the scope consumed by the password change is
 * dropped. Failures other than cancellation are ignored.
 */
private suspend fun PreludeAuthClient.dropConsumedScopeAfterChangePassword() {
  try {
    inflightRefresh.replace {
      invalidateCache()
      doRefresh()
    }
  } catch (e: CancellationException) {
    // Rethrown so cancelling the caller still stops the coroutine; only other failures are
    // swallowed.
    throw e
  } catch (e: Exception) {
    // Best-effort refresh.
  }
}
