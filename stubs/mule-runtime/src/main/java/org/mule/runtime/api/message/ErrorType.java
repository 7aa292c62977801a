package org.mule.runtime.api.message;

/** Stand-in: the type of an error, as namespace and identifier (e.g. MULE:REDELIVERY_EXHAUSTED). */
public interface ErrorType {

  String getIdentifier();

  String getNamespace();

  /** The type this one specialises, or null for none. */
  default ErrorType getParentErrorType() {
    return null;
  }
}
