package org.mule.runtime.api.metadata.resolving;

/** Stand-in: why metadata resolution failed. */
public enum FailureCode {
  CONNECTION_FAILURE, INVALID_CONFIGURATION, INVALID_CREDENTIALS, INVALID_METADATA_KEY, RESOURCE_UNAVAILABLE,
  NO_DYNAMIC_TYPE_AVAILABLE, NOT_AUTHORIZED, UNKNOWN, COMPONENT_NOT_FOUND, NO_DYNAMIC_KEY_AVAILABLE, NONE;

  public String getName() {
    return name();
  }
}
