package so.prelude.android.auth.dpop

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

/** The Android Keystore provider name. */
const val ANDROID_KEYSTORE = "AndroidKeyStore"
/**
 * Logcat tag for messages from this file; being private, other files in this package cannot refer
 * to it and keep their own.
 */
private const val LOG_TAG = "PreludeAuth"

/**
 * The Keystore alias for a domain's DPoP key.
 */
fun aliasFor(domain: String): String = "so.prelude.auth.dpop.$domain"

/** Base spec for a P-256 signing key with SHA-256 digests. */
private fun baseSpecBuilder(alias: String): KeyGenParameterSpec.Builder =
    KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_SIGN,
    ) // secp256r1 is P-256.
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)

/**
 * Makes the P-256 DPoP key under [alias] in the AndroidKeystore. Throws
 * [DPoPKeyStoreError.KeyGenerationFailed] where that fails.
 */
internal fun generateDPoPKeyPair(alias: String): KeyPair =
    try {
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
            .apply { initialize(baseSpecBuilder(alias).build()) }
            .generateKeyPair()
    } catch (e: Exception) {
        Log.w(LOG_TAG, "DPoP key generation failed for $alias", e)
        throw DPoPKeyStoreError.KeyGenerationFailed(e)
    }
