package org.mule.runtime.extension.api.tx;

/** Stand-in: how an operation joins the current transaction. */
public enum OperationTransactionalAction {
  ALWAYS_JOIN, JOIN_IF_POSSIBLE, NOT_SUPPORTED
}
