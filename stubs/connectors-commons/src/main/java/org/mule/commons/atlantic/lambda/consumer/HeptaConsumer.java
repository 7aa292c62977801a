package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 7-argument consumer that may throw. */
@FunctionalInterface
public interface HeptaConsumer<A, B, C, D, E, F, G> {

  void accept(A a, B b, C c, D d, E e, F f, G g) throws Throwable;
}
