package org.mule.runtime.extension.api.runtime.exception;

/** Stand-in for the host's extension exception handler: turns an operation's exception into the one the host reports. */
public abstract class ExceptionHandler {

  public abstract Exception enrichException(Exception e);
}
