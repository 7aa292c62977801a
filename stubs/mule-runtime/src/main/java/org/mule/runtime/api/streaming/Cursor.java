package org.mule.runtime.api.streaming;

import java.io.IOException;

/** Stand-in for the host's repeatable-stream cursor: a position that can be read and moved back. */
public interface Cursor {

  long getPosition();

  void seek(long position) throws IOException;
}
