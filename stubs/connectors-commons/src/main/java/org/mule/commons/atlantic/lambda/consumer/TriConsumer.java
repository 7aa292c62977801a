package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 3-argument consumer that may throw. */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

  void accept(A a, B b, C c) throws Throwable;
}
