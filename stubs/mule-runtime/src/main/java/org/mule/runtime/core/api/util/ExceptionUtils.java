package org.mule.runtime.core.api.util;

/** Stand-in for the host's exception utilities. */
public final class ExceptionUtils {

  private ExceptionUtils() {}

  /** Whether the throwable or any of its causes is of the given type. */
  public static boolean containsType(Throwable throwable, Class<?> type) {
    for (Throwable current = throwable; current != null; current = current.getCause() == current ? null : current.getCause()) {
      if (type.isInstance(current)) {
        return true;
      }
    }
    return false;
  }
}
