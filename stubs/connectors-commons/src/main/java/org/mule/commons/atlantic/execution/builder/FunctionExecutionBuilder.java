package org.mule.commons.atlantic.execution.builder;

/** Stand-in for the maker's execution step of a service-only function; such calls run at once, so it has no members. */
public final class FunctionExecutionBuilder<R> {

  private FunctionExecutionBuilder() {
  }
}
