package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 5-argument function that may throw. */
@FunctionalInterface
public interface PentaFunction<A, B, C, D, E, R> {

  R apply(A a, B b, C c, D d, E e) throws Throwable;
}
