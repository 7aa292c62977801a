package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 4-argument consumer that may throw. */
@FunctionalInterface
public interface TetraConsumer<A, B, C, D> {

  void accept(A a, B b, C c, D d) throws Throwable;
}
