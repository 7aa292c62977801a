package org.mule.runtime.extension.api.runtime.source;

/** Stand-in: what a source does when the flow cannot take more messages. */
public enum BackPressureMode {
  WAIT, FAIL, DROP
}
