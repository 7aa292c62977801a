package org.mule.runtime.extension.api.runtime.source;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/** Stand-in: a source the host polls on a schedule. */
public abstract class PollingSource<T, A> extends Source<T, A> {

  protected abstract void doStart() throws MuleException;

  protected abstract void doStop();

  public abstract void poll(PollContext<T, A> pollContext);

  public abstract void onRejectedItem(Result<T, A> result, SourceCallbackContext callbackContext);

  @Override
  public final void onStart(SourceCallback<T, A> sourceCallback) throws MuleException {
    doStart();
  }

  @Override
  public final void onStop() {
    doStop();
  }
}
