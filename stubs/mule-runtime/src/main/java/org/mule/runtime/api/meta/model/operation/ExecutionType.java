package org.mule.runtime.api.meta.model.operation;

/** Stand-in for the host's kinds of operation execution (which thread pool runs an operation). */
public enum ExecutionType {
  CPU_LITE, CPU_INTENSIVE, BLOCKING
}
