package so.prelude.android.auth

/** A page of sessions together with the total count and the paging values used. */
public data class PreludeListSessionsResponse(
    val sessions: List<PreludeSessionView>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)
