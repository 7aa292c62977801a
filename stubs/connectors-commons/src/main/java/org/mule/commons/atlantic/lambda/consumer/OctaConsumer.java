package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 8-argument consumer that may throw. */
@FunctionalInterface
public interface OctaConsumer<A, B, C, D, E, F, G, H> {

  void accept(A a, B b, C c, D d, E e, F f, G g, H h) throws Throwable;
}
