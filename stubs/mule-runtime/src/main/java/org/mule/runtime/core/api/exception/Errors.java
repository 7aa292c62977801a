package org.mule.runtime.core.api.exception;

import org.mule.runtime.api.component.ComponentIdentifier;

/** Stand-in: the host's own error identifiers. */
public final class Errors {

  private Errors() {}

  /** Identifiers of the host's error types. */
  public static final class ComponentIdentifiers {

    private ComponentIdentifiers() {}

    /** Errors a flow can handle. */
    public static final class Handleable {

      private Handleable() {}

      public static final ComponentIdentifier REDELIVERY_EXHAUSTED = ComponentIdentifier.of("MULE", "REDELIVERY_EXHAUSTED");
    }
  }
}
