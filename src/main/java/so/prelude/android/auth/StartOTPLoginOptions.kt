/*
 * OTP login start input: an identifier and an optional loginConfigId that defaults to null.
 */
package so.prelude.android.auth

data class StartOTPLoginOptions(
    val identifier: PreludeIdentifier,
    val loginConfigId: String? = null,
)
