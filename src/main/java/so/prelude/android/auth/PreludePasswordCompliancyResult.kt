/*
 * Reports one rule's outcome: the measured number, the required number and whether it passed.
 */
package so.prelude.android.auth

public data class PreludePasswordCompliancyResult(
    val criterion: PreludePasswordCompliancyCriterion,
    val actual: Int,
    val expected: Int,
    val valid: Boolean,
)
