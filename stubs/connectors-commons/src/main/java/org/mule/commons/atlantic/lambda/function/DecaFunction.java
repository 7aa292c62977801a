package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 10-argument function that may throw. */
@FunctionalInterface
public interface DecaFunction<A, B, C, D, E, F, G, H, I, J, R> {

  R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j) throws Throwable;
}
