package org.mule.sdk.api.values;

import java.util.Set;

/** Stand-in for the host SDK's interface: offers the values a parameter may take. */
public interface ValueProvider {

  Set<Value> resolve();

  String getId();
}
