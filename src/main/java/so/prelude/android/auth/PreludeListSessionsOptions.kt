package so.prelude.android.auth

/**
 * Pagination options for listing sessions. Both values, when given, must be non-negative.
 */
public data class PreludeListSessionsOptions(
    val limit: Int? = null,
    val offset: Int? = null,
) {
    /**
     * Null skips the check and zero passes; a negative value throws IllegalArgumentException on
     * construction.
     */
    init {
        if (limit != null) {
            require(limit >= 0) { "limit must be >= 0, was $limit" }
        }
        if (offset != null) {
            require(offset >= 0) { "offset must be >= 0, was $offset" }
        }
    }
}
