package org.mule.runtime.extension.api.connectivity;

import org.mule.runtime.api.tx.TransactionException;

/** Stand-in: a connection that can take part in a transaction. */
public interface TransactionalConnection {

  void begin() throws TransactionException;

  void commit() throws TransactionException;

  void rollback() throws TransactionException;
}
