package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 4-argument function that may throw. */
@FunctionalInterface
public interface TetraFunction<A, B, C, D, R> {

  R apply(A a, B b, C c, D d) throws Throwable;
}
