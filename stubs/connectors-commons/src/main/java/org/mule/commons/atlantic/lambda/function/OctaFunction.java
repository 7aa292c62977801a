package org.mule.commons.atlantic.lambda.function;

/** Stand-in for the maker's 8-argument function that may throw. */
@FunctionalInterface
public interface OctaFunction<A, B, C, D, E, F, G, H, R> {

  R apply(A a, B b, C c, D d, E e, F f, G g, H h) throws Throwable;
}
