package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 1-argument consumer that may throw. */
@FunctionalInterface
public interface Consumer<A> {

  void accept(A a) throws Throwable;
}
