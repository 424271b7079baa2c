package so.prelude.android.auth.dpop

import android.content.Context

/**
 * Holds a DPoP key for each domain, signs the proofs of its requests with it, and keeps what
 * the domain's responses tell of its nonce and its clock.
 */
public interface DPoPKeyStore {
    /**
     * A DPoP proof for a [method] request to [htu] at [domain], bound to [accessToken] (the `ath`
     * claim) where the request carries one.
     */
    public fun proof(domain: String, method: String, htu: String, accessToken: String?): String

    /**
     * Records a response from [domain]: its `DPoP-Nonce` header [nonce], and the time of its
     * `Date` header, [serverTimeMs], as the skew of the server's clock from the device's.
     */
    public fun record(domain: String, nonce: String?, serverTimeMs: Long?)
}

/**
 * Creates the default [DPoPKeyStore] backed by the AndroidKeystore.
 */
fun newDPoPKeyStore(context: Context): DPoPKeyStore =
    AndroidKeystoreStore(
        nonceStore = DPoPNonceStore(context),
        clockSkewStore = DPoPClockSkewStore(context),
    )
