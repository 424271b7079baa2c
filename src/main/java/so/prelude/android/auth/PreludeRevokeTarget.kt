/*
 * Picks which sessions to revoke, and each case carries its wire string.
 */
package so.prelude.android.auth

public sealed class PreludeRevokeTarget(internal val wireValue: String) {
    public data object All : PreludeRevokeTarget("all")
    public data object Others : PreludeRevokeTarget("others")
    public data object Mine : PreludeRevokeTarget("mine")
    /**
     * The wire value is "session" for every id, so the wire value alone does not carry sessionId.
     */
    public data class Session(public val sessionId: String) : PreludeRevokeTarget("session")
}
