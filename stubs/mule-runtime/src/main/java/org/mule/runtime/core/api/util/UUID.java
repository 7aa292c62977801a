package org.mule.runtime.core.api.util;

/** Stand-in: the host's UUID helper. */
public final class UUID {

  private UUID() {}

  public static String getUUID() {
    return java.util.UUID.randomUUID().toString();
  }
}
