/*
 * Groups DPoP key failures under one sealed Exception so callers can match exhaustively on the
 * subtype; the wrapping subtypes copy the cause's message into their own text and keep the cause
 * for its stack trace.
 */
package so.prelude.android.auth.dpop

sealed class DPoPKeyStoreError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class KeyGenerationFailed(cause: Throwable) :
        DPoPKeyStoreError("DPoP key generation failed: ${cause.message}", cause)

    class InvalidPublicKey(message: String) : DPoPKeyStoreError("Invalid DPoP public key: $message")

    class SigningFailed(cause: Throwable) :
        DPoPKeyStoreError("ECDSA signing failed: ${cause.message}", cause)

    class MalformedSignature : DPoPKeyStoreError("DPoP signature DER is malformed")

    class KeystoreFailure(cause: Throwable) :
        DPoPKeyStoreError("AndroidKeystore failure: ${cause.message}", cause)
}
