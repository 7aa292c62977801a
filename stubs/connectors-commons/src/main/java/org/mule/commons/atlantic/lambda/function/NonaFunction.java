package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 9-argument function that may throw. */
@FunctionalInterface
public interface NonaFunction<A, B, C, D, E, F, G, H, I, R> {

  R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i) throws Throwable;
}
