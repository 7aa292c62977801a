package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;

/** Stand-in for the host's lifecycle helpers: runs a phase on an object that takes part in it. */
public final class LifecycleUtils {

  private LifecycleUtils() {}

  public static void initialiseIfNeeded(Object object) throws InitialisationException {
    if (object instanceof Initialisable) {
      ((Initialisable) object).initialise();
    }
  }

  public static void stopIfNeeded(Object object) throws org.mule.runtime.api.exception.MuleException {
    if (object instanceof org.mule.runtime.api.lifecycle.Stoppable) {
      ((org.mule.runtime.api.lifecycle.Stoppable) object).stop();
    }
  }

  public static void disposeIfNeeded(Object object, org.slf4j.Logger logger) {
    if (object instanceof org.mule.runtime.api.lifecycle.Disposable) {
      try {
        ((org.mule.runtime.api.lifecycle.Disposable) object).dispose();
      } catch (Exception e) {
        logger.warn("Exception found trying to dispose object: " + object, e);
      }
    }
  }
}
