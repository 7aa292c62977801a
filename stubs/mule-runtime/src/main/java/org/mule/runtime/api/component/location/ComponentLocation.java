package org.mule.runtime.api.component.location;

/** Stand-in for the host's location of a component in the app's configuration. */
public interface ComponentLocation {

  String getLocation();
}
