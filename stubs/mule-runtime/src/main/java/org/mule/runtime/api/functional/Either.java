package org.mule.runtime.api.functional;

import java.util.Optional;
import java.util.function.Function;

/** Stand-in: one value of two possible kinds. */
public final class Either<L, R> {

  private final L left;
  private final R right;

  private Either(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<>(value, null);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<>(null, value);
  }

  public boolean isLeft() {
    return right == null;
  }

  public boolean isRight() {
    return right != null;
  }

  public Optional<L> getLeft() {
    return Optional.ofNullable(left);
  }

  public Optional<R> getRight() {
    return Optional.ofNullable(right);
  }

  public <T> T reduce(Function<? super L, ? extends T> leftFunction, Function<? super R, ? extends T> rightFunction) {
    return isLeft() ? leftFunction.apply(left) : rightFunction.apply(right);
  }
}
