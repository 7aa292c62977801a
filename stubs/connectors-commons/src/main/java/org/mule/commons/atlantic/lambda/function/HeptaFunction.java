package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 7-argument function that may throw. */
@FunctionalInterface
public interface HeptaFunction<A, B, C, D, E, F, G, R> {

  R apply(A a, B b, C c, D d, E e, F f, G g) throws Throwable;
}
