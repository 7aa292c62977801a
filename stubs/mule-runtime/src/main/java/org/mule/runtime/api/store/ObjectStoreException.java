package org.mule.runtime.api.store;

import org.mule.runtime.api.exception.MuleException;

/** Stand-in for the host's object store failure. */
public class ObjectStoreException extends MuleException {

  public ObjectStoreException() {
    super();
  }

  public ObjectStoreException(String message) {
    super(message);
  }

  public ObjectStoreException(String message, Throwable cause) {
    super(message, cause);
  }

  public ObjectStoreException(Throwable cause) {
    super(cause);
  }
}
