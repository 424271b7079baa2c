/*
 * Holds the identifier and password for a password login, keeping the password wrapped in
 * RedactedString.
 */
package so.prelude.android.auth

/**
 * Identifier + password login options.
 */
public class LoginWithPasswordOptions(
  public val identifier: String,
  public val password: RedactedString,
) {
  /**
   * Wraps a plain password string in RedactedString before delegating to the primary constructor.
   */
  public constructor(identifier: String, password: String) : this(identifier, RedactedString(password))
  /**
   * Prints the password through RedactedString's own toString.
   */
  override fun toString(): String = "LoginWithPasswordOptions(identifier=$identifier, password=$password)"
}
