package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 6-argument function that may throw. */
@FunctionalInterface
public interface HexaFunction<A, B, C, D, E, F, R> {

  R apply(A a, B b, C c, D d, E e, F f) throws Throwable;
}
