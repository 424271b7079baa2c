package so.prelude.android.auth.signals

/**
 * Dispatches the signals and returns the resulting token, or null when nothing was dispatched.
 */
internal fun interface PreludeSignalsDispatcher {
    /**
     * A null result is the nothing-dispatched case, not an error.
     */
    suspend fun dispatch(): String?
}
