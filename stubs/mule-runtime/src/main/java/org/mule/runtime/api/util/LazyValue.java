package org.mule.runtime.api.util;

import java.util.function.Supplier;

/** Stand-in for the host's LazyValue: computes a value once, on first use. */
public class LazyValue<T> implements Supplier<T> {

  private Supplier<T> supplier;
  private volatile boolean computed;
  private T value;

  public LazyValue(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  public LazyValue(T value) {
    this.value = value;
    this.computed = true;
  }

  @Override
  public synchronized T get() {
    if (!computed) {
      value = supplier.get();
      computed = true;
    }
    return value;
  }

  public boolean isComputed() {
    return computed;
  }
}
