package org.mule.runtime.extension.api.runtime.source;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Consumer;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/** Stand-in: what one poll of a polling source may do. */
public interface PollContext<T, A> {

  PollItemStatus accept(Consumer<PollItem<T, A>> consumer);

  <W extends Serializable> Optional<W> getWatermark();

  boolean isSourceStopping();

  void setWatermarkComparator(java.util.Comparator<? extends Serializable> comparator);

  void onConnectionException(ConnectionException e);

  /** Stand-in: one item a poll offers. */
  interface PollItem<T, A> {

    SourceCallbackContext getSourceCallbackContext();

    PollItem<T, A> setResult(Result<T, A> result);

    PollItem<T, A> setWatermark(Serializable watermark);

    PollItem<T, A> setId(String id);
  }

  /** Stand-in: what became of an offered item. */
  enum PollItemStatus {
    ACCEPTED, FILTERED_BY_WATERMARK, ALREADY_IN_PROCESS, SOURCE_STOPPING
  }
}
