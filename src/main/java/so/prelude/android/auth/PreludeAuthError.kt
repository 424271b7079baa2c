/*
 * Defines a closed family of authentication exceptions under one sealed Exception base. Most
 * subclasses take a detail string and prefix it with their own name and a colon, so the message
 * text alone shows the kind. Timeout and Cancelled take no detail, Network and CryptoFailure wrap
 * a Throwable and reuse its message, and Generic keeps its code and text as properties. Since
 * every subclass is declared here, a when over these types can be exhaustive.
 */
package so.prelude.android.auth

/**
 * Both parameters default to null, but every subclass below passes a message.
 */
sealed class PreludeAuthError(message: String? = null, cause: Throwable? = null) :
    Exception(message, cause) {

    class PasskeyNotSupported(message: String) :
        PreludeAuthError("PasskeyNotSupported: $message")

    class Timeout : PreludeAuthError("Timeout")

    class Cancelled : PreludeAuthError("Cancelled")

    class InvalidPassword(message: String) :
        PreludeAuthError("InvalidPassword: $message")

    class PasswordNotSet(message: String) :
        PreludeAuthError("PasswordNotSet: $message")

    class Conflict(message: String) :
        PreludeAuthError("Conflict: $message")

    class NoLoginConfig(message: String) :
        PreludeAuthError("NoLoginConfig: $message")

    class PasskeyAlreadyRegistered(message: String) :
        PreludeAuthError("PasskeyAlreadyRegistered: $message")

    class Unauthorized(message: String) :
        PreludeAuthError("Unauthorized: $message")

    class Forbidden(message: String) :
        PreludeAuthError("Forbidden: $message")

    class NotFound(message: String) :
        PreludeAuthError("NotFound: $message")

    class BadRequest(message: String) :
        PreludeAuthError("BadRequest: $message")

    class RateLimited(message: String) :
        PreludeAuthError("RateLimited: $message")

    class InternalServerError(message: String) :
        PreludeAuthError("InternalServerError: $message")

    class ExpiredChallengeToken(message: String) :
        PreludeAuthError("ExpiredChallengeToken: $message")

    class InvalidChallengeToken(message: String) :
        PreludeAuthError("InvalidChallengeToken: $message")

    class MissingChallengeToken(message: String) :
        PreludeAuthError("MissingChallengeToken: $message")

    class TokenReused(message: String) :
        PreludeAuthError("TokenReused: $message")

    class SamlLoginRequired(message: String) :
        PreludeAuthError("SamlLoginRequired: $message")

    class PasskeyNotConfigured(message: String) :
        PreludeAuthError("PasskeyNotConfigured: $message")

    class PasskeyRegistrationFailed(message: String) :
        PreludeAuthError("PasskeyRegistrationFailed: $message")

    class InvalidOTPCode(message: String) :
        PreludeAuthError("InvalidOTPCode: $message")

    class PasskeyStepUnavailable(message: String) :
        PreludeAuthError("PasskeyStepUnavailable: $message")

    class RefreshFailed(message: String) :
        PreludeAuthError("RefreshFailed: $message")

    class InvalidConfiguration(message: String) :
        PreludeAuthError("InvalidConfiguration: $message")

    class InsufficientScope(message: String) :
        PreludeAuthError("InsufficientScope: $message")

    /**
     * The message is fixed at construction from cause.message, so a cause without a message gives
     * "Network: null"; the original stays reachable through cause.
     */
    class Network(cause: Throwable) :
        PreludeAuthError("Network: ${cause.message}", cause)

    class CryptoFailure(cause: Throwable) :
        PreludeAuthError("CryptoFailure: ${cause.message}", cause)

    /**
     * Only this subclass exposes its parts as properties; for example, code "E1" with text "Oops"
     * gives the message "E1: Oops".
     */
    class Generic(val code: String, val displayMessage: String) :
        PreludeAuthError("$code: $displayMessage")

    /**
     * Empty, but it lets extension functions be declared and called on PreludeAuthError itself.
     */
    companion object
}
