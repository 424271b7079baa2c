@file:JvmName("DPoPKeyStoreKt")

package so.prelude.android.auth.dpop

import android.content.Context

/**
 * Creates the default [DPoPKeyStore] backed by the AndroidKeystore.
 */
fun newDPoPKeyStore(context: Context): DPoPKeyStore =
    AndroidKeystoreStore(
        nonceStore = DPoPNonceStore(context),
        clockSkewStore = DPoPClockSkewStore(context),
    )
