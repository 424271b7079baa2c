package so.prelude.android.auth

/**
 * Migration token options.
 */
public class MigrateOptions(
  /** Migration token string. */
  public val token: RedactedString,
) {
  /**
   * Wraps the raw token so the stored property stays a RedactedString.
   */
  public constructor(token: String) : this(RedactedString(token))
  override fun toString(): String = "MigrateOptions(token=$token)"
}
