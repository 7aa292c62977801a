package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 5-argument consumer that may throw. */
@FunctionalInterface
public interface PentaConsumer<A, B, C, D, E> {

  void accept(A a, B b, C c, D d, E e) throws Throwable;
}
