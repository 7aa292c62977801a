package org.mule.runtime.api.lifecycle;

/** Stand-in: lifecycle phase run once after parameters are set. */
public interface Initialisable {

  void initialise() throws InitialisationException;
}
