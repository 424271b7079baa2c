package so.prelude.android.auth.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Code verifier + S256 challenge for the PKCE step. */
internal object Pkce {
    private val base64Url = Base64.getUrlEncoder().withoutPadding()
    private val random = SecureRandom()

    /** 32-byte random verifier, base64url-encoded (no padding). */
    fun generateCodeVerifier(): String {
        // 32 random bytes encode to 43 base64url characters without padding, the minimum verifier
        // length PKCE allows.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return base64Url.encodeToString(bytes)
    }

    /** S256 challenge = BASE64URL(SHA256(verifier)). */
    fun codeChallenge(verifier: String): String {
        // The verifier is base64url text, so US-ASCII encoding maps each character to one byte.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return base64Url.encodeToString(digest)
    }
}
