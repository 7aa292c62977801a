package org.mule.sdk.api.values;

/** Stand-in for the host SDK's interface: one value a value provider offers. */
public interface Value {

  String getId();

  String getDisplayName();
}
