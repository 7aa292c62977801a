package org.mule.runtime.extension.api.tx;

/** Stand-in: whether a source begins a transaction for each message. */
public enum SourceTransactionalAction {
  ALWAYS_BEGIN, NONE
}
