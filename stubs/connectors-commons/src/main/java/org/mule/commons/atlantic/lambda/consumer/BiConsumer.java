package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 2-argument consumer that may throw. */
@FunctionalInterface
public interface BiConsumer<A, B> {

  void accept(A a, B b) throws Throwable;
}
