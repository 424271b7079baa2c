/*
 * Holds the version parts; versionString joins them with dots, giving "0.7.0".
 */
package so.prelude.android.auth

object VersionInfo {
    const val MAJOR = 0
    const val MINOR = 7
    const val PATCH = 0

    val versionString: String
        get() = "$MAJOR.$MINOR.$PATCH"
}
