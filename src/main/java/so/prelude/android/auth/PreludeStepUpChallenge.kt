/*
 * Carries the result of a step-up check for a requested scope; the token, expiry and passkey
 * assertion options are visible only inside the module.
 */
package so.prelude.android.auth

import kotlinx.serialization.json.JsonObject

class PreludeStepUpChallenge internal constructor(
    val status: PreludeStepUpStatus,
    val challengeId: String,
    val currentStep: String?,
    val requestedScope: String,
    internal val token: String,
    internal val expiresAt: Long,
    internal val passkeyAssertionOptions: JsonObject? = null,
) {
    /**
     * Prints a placeholder instead of the token, so logging the object never shows it; the passkey
     * options are left out as well.
     */
    override fun toString(): String = "PreludeStepUpChallenge(status=$status, challengeId=$challengeId, currentStep=$currentStep, requestedScope=$requestedScope, token=<redacted>, expiresAt=$expiresAt)"

    companion object {
        /**
         * Builds a blocked result that keeps only the requested scope, with an empty challenge id
         * and token and a zero expiry.
         */
        fun blocked(requestedScope: String): PreludeStepUpChallenge = PreludeStepUpChallenge(
            status = PreludeStepUpStatus.BLOCKED,
            challengeId = "",
            currentStep = null,
            requestedScope = requestedScope,
            token = "",
            expiresAt = 0L,
            passkeyAssertionOptions = null,
        )
    }
}
