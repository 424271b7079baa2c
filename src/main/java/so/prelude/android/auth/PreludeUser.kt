/*
 * Pairs an access token with a PreludeProfile for one user.
 */
package so.prelude.android.auth

data class PreludeUser(
    val accessToken: String,
    val profile: PreludeProfile,
)
