package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 2-argument function that may throw. */
@FunctionalInterface
public interface BiFunction<A, B, R> {

  R apply(A a, B b) throws Throwable;
}
