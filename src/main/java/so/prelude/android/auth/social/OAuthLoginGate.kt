package so.prelude.android.auth.social

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single-flight gate for the provider login. [acquire] takes the slot (false if it is already
 * held); [release] frees it.
 */
internal object OAuthLoginGate {
    private val active = AtomicBoolean(false)
    /**
     * compareAndSet makes taking the slot atomic, so only one concurrent caller gets true.
     */
    fun acquire(): Boolean = active.compareAndSet(false, true)
    fun release() = active.set(false)
}
