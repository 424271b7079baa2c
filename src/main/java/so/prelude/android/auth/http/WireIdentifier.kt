package so.prelude.android.auth.http

import kotlinx.serialization.Serializable

/**
 * `{ "type": "...", "value": "..." }`.
 */
@Serializable
internal data class WireIdentifier(
    val type: String,
    val value: String,
)
