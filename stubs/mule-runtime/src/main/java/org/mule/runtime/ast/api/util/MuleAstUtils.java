package org.mule.runtime.ast.api.util;

/** Stand-in for the host's helpers on configuration values. */
public final class MuleAstUtils {

  private MuleAstUtils() {}

  /** Whether a raw value holds a property placeholder such as "${http.port}", resolved only at deployment. */
  public static boolean hasPropertyPlaceholder(String value) {
    return value != null && value.matches("(?s).*\\$\\{[^}]+}.*");
  }
}
