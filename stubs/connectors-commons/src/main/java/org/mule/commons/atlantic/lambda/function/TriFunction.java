package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 3-argument function that may throw. */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

  R apply(A a, B b, C c) throws Throwable;
}
