/*
 * Holds one session's device details and its creation, last-seen and expiry instants as a
 * read-only value.
 */
package so.prelude.android.auth

import java.time.Instant

data class PreludeSessionView(
    val id: String,
    val deviceModel: String,
    val deviceType: PreludeSessionDeviceType,
    val osVersion: String,
    val countryCode: String,
    val createdAt: Instant,
    val lastSeenAt: Instant,
    val expiresAt: Instant,
)
