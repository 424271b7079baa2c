/*
 * Maps each step-up status to the string used on the wire.
 */
package so.prelude.android.auth

enum class PreludeStepUpStatus(
    val wireValue: String,
) {
    CONTINUE("continue"),
    UNDER_REVIEW("review"),
    BLOCKED("block");

    companion object {
        /**
         * Returns null for any string that matches no entry's wireValue; for example, "blocked"
         * gives null because BLOCKED uses "block".
         */
        fun fromWire(value: String): PreludeStepUpStatus? = entries.firstOrNull { it.wireValue == value }
    }
}
