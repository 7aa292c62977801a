package org.mule.runtime.api.streaming.bytes;

/** Stand-in for the host's provider of repeatable streams: opens a new cursor over the same bytes. */
public interface CursorStreamProvider extends org.mule.runtime.api.streaming.CursorProvider<CursorStream> {

  CursorStream openCursor();
}
