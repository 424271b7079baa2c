/*
 * Builds ES256 DPoP proofs. proof takes the domain's key from keyFor, which caches one KeystoreKey
 * per domain. It writes the public JWK into the header and fills the claims from what record last
 * stored for the domain. It signs both with SHA256withECDSA, and derToRawSignature turns the DER
 * result into R||S. Later proofs carry the nonce and the corrected clock only if record runs on
 * each response.
 */
package so.prelude.android.auth.dpop

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyPair
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The default [DPoPKeyStore]: a P-256 key per domain in the AndroidKeystore, made on first use,
 * with the domain's nonce and clock skew in [nonceStore] and [clockSkewStore].
 */
internal class AndroidKeystoreStore(
    private val nonceStore: DPoPNonceStore,
    private val clockSkewStore: DPoPClockSkewStore,
) : DPoPKeyStore {
    /**
     * Only keyFor fills this map and nothing removes entries, so a domain's key is read from the
     * keystore at most once per instance.
     */
    private val keys = ConcurrentHashMap<String, DPoPKey>()

    override fun proof(domain: String, method: String, htu: String, accessToken: String?): String {
        val key = keyFor(domain)
        val header = buildJsonObject {
            put("typ", "dpop+jwt")
            put("alg", "ES256")
            put("jwk", JsonObject(key.exportPublicJwk().mapValues { JsonPrimitive(it.value) }))
        }
        val claims = buildJsonObject {
            put("jti", UUID.randomUUID().toString())
            put("htm", method)
            put("htu", htu)
            // iat is in seconds on the server's clock: a recorded skew of 3,600,000 ms and a
            // device time of 1,000,000,000 ms give (1,003,600,000) / 1000 = 1,003,600.
            put("iat", (System.currentTimeMillis() + (clockSkewStore.get(domain) ?: 0L)) / 1000)
            nonceStore.get(domain)?.let { put("nonce", it) }
            // ath is the unpadded base64url SHA-256 of the token's UTF-8 bytes.
            accessToken?.let { put("ath", base64Url(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))) }
        }
        val signingInput = base64Url(header.toString().toByteArray()) + "." + base64Url(claims.toString().toByteArray())
        // The signature covers exactly the two encoded parts joined by a dot, the bytes that a
        // verifier takes from the token.
        return signingInput + "." + base64Url(derToRawSignature(key.signES256(signingInput.toByteArray())))
    }

    override fun record(domain: String, nonce: String?, serverTimeMs: Long?) {
        nonce?.let { nonceStore.set(domain, it) }
        // The skew is server time minus device time, so a server an hour ahead stores +3,600,000.
        serverTimeMs?.let { clockSkewStore.set(domain, it - System.currentTimeMillis()) }
    }

    /** The domain's key from the AndroidKeystore, made there where it has none yet; read once. */
    private fun keyFor(domain: String): DPoPKey = keys.computeIfAbsent(domain) {
        val alias = aliasFor(domain)
        val stored = try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            (keyStore.getKey(alias, null) as PrivateKey?)?.let { KeyPair(keyStore.getCertificate(alias).publicKey, it) }
        } catch (e: Exception) {
            // Any failure, including a stored key with no certificate, surfaces as
            // KeystoreFailure, and computeIfAbsent then caches nothing for the domain.
            throw DPoPKeyStoreError.KeystoreFailure(e)
        }
        KeystoreKey(stored ?: generateDPoPKeyPair(alias))
    }

    private class KeystoreKey(private val keyPair: KeyPair) : DPoPKey {
        override fun exportPublicJwk(): Map<String, String> {
            val key = keyPair.public as? ECPublicKey ?: throw DPoPKeyStoreError.InvalidPublicKey("not an EC key")
            // The curve check ensures that x and y fit the fixed 32-byte coordinates of a P-256
            // JWK.
            if (key.params.curve != P256.curve) throw DPoPKeyStoreError.InvalidPublicKey("not on P-256")
            return mapOf(
                "kty" to "EC",
                "crv" to "P-256",
                "x" to base64Url(key.w.affineX.to32Bytes()),
                "y" to base64Url(key.w.affineY.to32Bytes()),
            )
        }

        override fun signES256(data: ByteArray): ByteArray = try {
            Signature.getInstance("SHA256withECDSA").run {
                initSign(keyPair.private)
                update(data)
                sign()
            }
        } catch (e: Exception) {
            throw DPoPKeyStoreError.SigningFailed(e)
        }
    }
}

/**
 * The DER-encoded ECDSA signature [der] as the 64-byte R||S that ES256 takes.
 * Throws [DPoPKeyStoreError.MalformedSignature] where [der] is not a SEQUENCE of two INTEGERs
 * that fit in 32 bytes.
 */
internal fun derToRawSignature(der: ByteArray): ByteArray {
    fun malformed(): Nothing = throw DPoPKeyStoreError.MalformedSignature()
    // P-256 signatures are at most 72 bytes, so each length is one byte.
    if (der.size < 8 || der[0] != 0x30.toByte() || der[1].toInt() != der.size - 2) malformed()
    var offset = 2
    val raw = ByteArray(64)
    for (half in 0..1) {
        val length = der.getOrNull(offset + 1)?.toInt() ?: malformed()
        // 33 bytes allows the leading zero that DER adds when the top bit of a 32-byte value is
        // set.
        if (der[offset] != 0x02.toByte() || length !in 1..33 || offset + 2 + length > der.size) malformed()
        val value = BigInteger(1, der.copyOfRange(offset + 2, offset + 2 + length))
        // A 33-byte INTEGER passes only when its extra leading byte is zero.
        if (value.bitLength() > 256) malformed()
        // Each half is left-padded to 32 bytes, R into bytes 0..31 and S into 32..63. For example,
        // a one-byte R of 1 becomes 31 zeros and then 1.
        value.to32Bytes().copyInto(raw, half * 32)
        offset += 2 + length
    }
    // Bytes left over after S are rejected.
    if (offset != der.size) malformed()
    return raw
}

private val P256: ECParameterSpec = AlgorithmParameters.getInstance("EC")
    .apply { init(ECGenParameterSpec("secp256r1")) }
    .getParameterSpec(ECParameterSpec::class.java)

private fun BigInteger.to32Bytes(): ByteArray {
    // toByteArray may add a sign byte, so 33 bytes are cut to their last 32, and shorter values
    // get zeros in front.
    val bytes = toByteArray().takeLast(32).toByteArray()
    return ByteArray(32 - bytes.size) + bytes
}

private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
