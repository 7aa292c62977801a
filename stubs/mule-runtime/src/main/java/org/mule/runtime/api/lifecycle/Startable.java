package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

/** Stand-in: lifecycle start phase. */
public interface Startable {

  void start() throws MuleException;
}
