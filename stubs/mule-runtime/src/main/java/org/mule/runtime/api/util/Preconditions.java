package org.mule.runtime.api.util;

/** Stand-in: argument and state checks. */
public final class Preconditions {

  private Preconditions() {}

  public static void checkArgument(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  public static void checkState(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }
}
