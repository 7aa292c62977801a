package org.mule.runtime.api.lifecycle;

/** Stand-in: lifecycle dispose phase. */
public interface Disposable {

  void dispose();
}
