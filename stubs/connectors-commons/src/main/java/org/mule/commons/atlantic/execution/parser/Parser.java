package org.mule.commons.atlantic.execution.parser;

/** Stand-in for the maker's parser: turns a service's result into the operation's output. */
@FunctionalInterface
public interface Parser<A, R> {

  R apply(A a) throws Throwable;
}
