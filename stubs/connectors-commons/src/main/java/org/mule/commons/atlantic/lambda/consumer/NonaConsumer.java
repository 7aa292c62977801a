package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 9-argument consumer that may throw. */
@FunctionalInterface
public interface NonaConsumer<A, B, C, D, E, F, G, H, I> {

  void accept(A a, B b, C c, D d, E e, F f, G g, H h, I i) throws Throwable;
}
