/*
 * Keeps one Long per domain in a private SharedPreferences file; set overwrites any earlier value,
 * and both writes use apply, which persists asynchronously.
 */
package so.prelude.android.auth.dpop

import android.content.Context

/**
 * Persists per-domain clock skew (in milliseconds) across app launches.
 */
internal class DPoPClockSkewStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun get(domain: String): Long? {
        // Without this check a missing domain would read as 0, the getLong default, and look the
        // same as a stored skew of zero.
        if (!prefs.contains(domain)) return null
        return prefs.getLong(domain, 0L)
    }

    fun set(domain: String, skewMs: Long) {
        prefs.edit().putLong(domain, skewMs).apply()
    }

    fun delete(domain: String) {
        prefs.edit().remove(domain).apply()
    }
}

private const val PREFS_FILE = "so.prelude.auth.dpop-clock-skew"
