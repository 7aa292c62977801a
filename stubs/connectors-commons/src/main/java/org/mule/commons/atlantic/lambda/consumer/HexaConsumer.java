package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 6-argument consumer that may throw. */
@FunctionalInterface
public interface HexaConsumer<A, B, C, D, E, F> {

  void accept(A a, B b, C c, D d, E e, F f) throws Throwable;
}
