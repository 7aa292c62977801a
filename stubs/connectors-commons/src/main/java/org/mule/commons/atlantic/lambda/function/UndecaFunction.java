package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 11-argument function that may throw. */
@FunctionalInterface
public interface UndecaFunction<A, B, C, D, E, F, G, H, I, J, K, R> {

  R apply(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k) throws Throwable;
}
