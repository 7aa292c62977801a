package org.mule.runtime.extension.api.runtime.streaming;

import java.util.List;
import java.util.Optional;

/** Stand-in: gives an operation's output page by page. */
public interface PagingProvider<C, T> {

  List<T> getPage(C connection);

  Optional<Integer> getTotalResults(C connection);

  void close(C connection) throws org.mule.runtime.api.exception.MuleException;

  default boolean useStickyConnections() {
    return false;
  }
}
