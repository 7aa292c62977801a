package org.mule.runtime.core.api.util;

/** Stand-in for the host's exception utilities. */
public final class ExceptionUtils {

  private ExceptionUtils() {}

  /** The throwable itself or its first cause of the given type. */
  public static <T extends Throwable> java.util.Optional<T> extractOfType(Throwable throwable, Class<T> type) {
    for (Throwable current = throwable; current != null; current = current.getCause() == current ? null : current.getCause()) {
      if (type.isInstance(current)) {
        return java.util.Optional.of(type.cast(current));
      }
    }
    return java.util.Optional.empty();
  }

  /** The first cause (not the throwable itself) of the given type. */
  public static java.util.Optional<Throwable> extractCauseOfType(Throwable throwable, Class<? extends Throwable> type) {
    return throwable == null || throwable.getCause() == throwable ? java.util.Optional.empty()
        : extractOfType(throwable.getCause(), type).map(Throwable.class::cast);
  }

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
