/*
 * Holds an optional user id and session id plus extra JSON values, all empty by default.
 */
package so.prelude.android.auth

public data class PreludeProfile(
    public val userId: String? = null,
    public val sessionId: String? = null,
    public val extras: Map<String, PreludeJSONValue> = emptyMap(),
) {
    /**
     * The empty companion gives other code a place to attach extension functions to
     * PreludeProfile.
     */
    public companion object
}
