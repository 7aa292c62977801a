package org.mule.runtime.api.lifecycle;

/** Stand-in: all four lifecycle phases. */
public interface Lifecycle extends Initialisable, Startable, Stoppable, Disposable {
}
