package org.mule.runtime.api.tx;

import org.mule.runtime.api.exception.MuleException;

/** Stand-in: a transaction could not begin, commit or roll back. */
public class TransactionException extends MuleException {

  public TransactionException(Throwable cause) {
    super(cause);
  }
}
