package org.mule.runtime.extension.api.stereotype;

/** Stand-in for the host's stereotype definition: a named kind of component. */
public interface StereotypeDefinition {

  String getName();
}
