package org.mule.runtime.extension.api.runtime.source;

/** Stand-in: the message a source could not hand to the flow because of back pressure. */
public interface BackPressureContext {

  BackPressureMode getBackPressureMode();

  SourceCallbackContext getSourceCallbackContext();
}
