/*
 * Bundles the per-rule outcomes with an overall valid flag stored as its own field.
 */
package so.prelude.android.auth

public data class PreludePasswordCompliancyResults(
    val valid: Boolean,
    val results: List<PreludePasswordCompliancyResult>,
)
