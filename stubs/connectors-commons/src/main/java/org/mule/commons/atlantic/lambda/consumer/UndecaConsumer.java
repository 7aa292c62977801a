package org.mule.commons.atlantic.lambda.consumer;

/** Stand-in for the maker's 11-argument consumer that may throw. */
@FunctionalInterface
public interface UndecaConsumer<A, B, C, D, E, F, G, H, I, J, K> {

  void accept(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k) throws Throwable;
}
