package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

/** Stand-in: lifecycle stop phase. */
public interface Stoppable {

  void stop() throws MuleException;
}
