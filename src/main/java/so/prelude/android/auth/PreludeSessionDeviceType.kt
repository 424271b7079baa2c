/*
 * Lists device types with their wire strings and turns incoming strings back into these types.
 */
package so.prelude.android.auth

public enum class PreludeSessionDeviceType(public val wireValue: String) {
    DESKTOP("desktop"),
    MOBILE("mobile"),
    TABLET("tablet"),
    UNKNOWN("unknown");

    /**
     * Matching is exact and case-sensitive, so fromWire("mobile") gives MOBILE while
     * fromWire("Mobile") gives UNKNOWN.
     */
    public companion object {
        // Unrecognised wire values map to UNKNOWN.
        public fun fromWire(value: String): PreludeSessionDeviceType =
            entries.firstOrNull { it.wireValue == value } ?: UNKNOWN
    }
}
