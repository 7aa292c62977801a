package org.mule.runtime.api.streaming.bytes;

import java.io.InputStream;

import org.mule.runtime.api.streaming.Cursor;

/** Stand-in for the host's repeatable stream: an input stream with a movable position. */
public abstract class CursorStream extends InputStream implements Cursor {
}
