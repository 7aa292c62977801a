package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 1-argument function that may throw. */
@FunctionalInterface
public interface Function<A, R> {

  R apply(A a) throws Throwable;
}
