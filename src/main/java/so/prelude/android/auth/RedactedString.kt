package so.prelude.android.auth

/**
 * A secret, such as a password or a token. toString is constant, so printing it never shows
 * [value].
 */
public class RedactedString(public val value: String) {
  override fun toString(): String = "<redacted>"
}
