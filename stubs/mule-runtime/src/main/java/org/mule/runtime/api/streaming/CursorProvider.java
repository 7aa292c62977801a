package org.mule.runtime.api.streaming;

/** Stand-in for the host's provider of cursors over repeatable content. */
public interface CursorProvider<T extends Cursor> {

  T openCursor();
}
