package so.prelude.android.auth.dpop

/** A DPoP signing key. */
internal interface DPoPKey {
    /** Public key as a JWK. */
    fun exportPublicJwk(): Map<String, String>

    /**
     * ECDSA P-256 signature over [data] bytes (SHA-256 digest),
     * DER-encoded output.
     */
    fun signES256(data: ByteArray): ByteArray
}
