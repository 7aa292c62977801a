package org.mule.runtime.extension.api.runtime.source;

import org.mule.runtime.api.exception.MuleException;

/** Stand-in: a message source that pushes messages to its callback between start and stop. */
public abstract class Source<T, A> {

  public abstract void onStart(SourceCallback<T, A> sourceCallback) throws MuleException;

  public abstract void onStop();
}
