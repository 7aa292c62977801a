package org.mule.runtime.api.util;

/** Stand-in for the host's Pair: two values. */
public class Pair<F, S> {

  private final F first;
  private final S second;

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public F getFirst() {
    return first;
  }

  public S getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Pair && java.util.Objects.equals(first, ((Pair<?, ?>) other).first)
        && java.util.Objects.equals(second, ((Pair<?, ?>) other).second);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(first, second);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
