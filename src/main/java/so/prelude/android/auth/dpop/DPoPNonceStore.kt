package so.prelude.android.auth.dpop

import android.content.Context

/**
 * Persists the most recent server-issued DPoP nonce per domain
 * across app launches.
 */
internal class DPoPNonceStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun get(domain: String): String? = prefs.getString(domain, null)

    /** Empty nonce is treated as a clear. */
    fun set(domain: String, nonce: String) {
        // Removing the entry makes get return null, so an empty nonce is never stored or replayed.
        if (nonce.isEmpty()) {
            delete(domain)
            return
        }
        // apply writes to disk asynchronously, but later gets see the new value at once.
        prefs.edit().putString(domain, nonce).apply()
    }

    fun delete(domain: String) {
        prefs.edit().remove(domain).apply()
    }
}

private const val PREFS_FILE = "so.prelude.auth.dpop-nonce"
