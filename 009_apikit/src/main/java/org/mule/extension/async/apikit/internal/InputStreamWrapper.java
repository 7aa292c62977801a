/*
 * Wraps a single-use input stream so that its bytes can be read once as text and then re-read many
 * times from a temporary file. Until asString succeeds, both asInputStream variants hand back the
 * original stream; after it succeeds, they build fresh streams over the temp file instead. The
 * initialized flag is the only state linking the three methods, so asString must run before the
 * file-backed streams are used, and close removes the temp file only when it was created.
 */
package org.mule.extension.async.apikit.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.ImmutableFileRepeatableInputStream;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;

public class InputStreamWrapper implements Closeable {

  /**
   * The caller's stream; once asString has drained it, it is left consumed and is not handed out
   * again.
   */
  private InputStream inputStream;
  private File tempFile;
  /**
   * Set to true only after a full copy into tempFile, which is what makes tempFile usable by the
   * other methods.
   */
  private boolean initialized;

  public InputStreamWrapper(InputStream inputStream) {
    this.inputStream = inputStream;
    this.initialized = false;
  }

  /**
   * Each call after asString builds a new stream over tempFile, so every caller reads from the
   * first byte.
   */
  public InputStream asInputStream() {
    return initialized ? new ImmutableFileRepeatableInputStream(tempFile, false) : inputStream;
  }

  /**
   * Wraps the file stream in a Mule cursor provider and opens one cursor per call, so each
   * returned stream reads the full content independently.
   */
  public InputStream asInputStream(StreamingHelper streamingHelper) {

    if (!initialized) {
      return inputStream;
    }
    CursorStream cursorStream =
        (CursorStream) ((CursorProvider) streamingHelper
            .resolveCursorProvider(new ImmutableFileRepeatableInputStream(tempFile, false))).openCursor();
    return initialized ? cursorStream : inputStream;
  }


  /**
   * A second call after a successful copy returns an empty string instead of the content, because
   * the source stream has already been drained.
   */
  public String asString() throws IOException {

    if (initialized) {
      return "";
    }

    tempFile = File.createTempFile("org.mule.extension.async.apikit.internal", ".tmp");

    BufferedWriter fileWriter = new BufferedWriter(new FileWriter(tempFile));
    FileOutputStream tempFileOutputStream = new FileOutputStream(tempFile);
    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(tempFileOutputStream);
    ByteArrayOutputStream byteContent = new ByteArrayOutputStream();

    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

    // Copy the stream into the temp file while collecting its text
    byte[] buffer = new byte[1024];
    int bytesRead;
    try {
      // Each chunk goes both to the file and to an in-memory buffer, so the whole content is held
      // twice while the copy runs.
      while ((bytesRead = bufferedInputStream.read(buffer)) > -1) {
        bufferedOutputStream.write(buffer, 0, bytesRead);
        byteContent.write(buffer, 0, bytesRead);
      }
    } catch (IOException e) {
      // On a read or write failure the temp file is removed and initialized stays false, so later
      // calls still return the original stream.
      try {
        bufferedOutputStream.close();
        fileWriter.close();
        tempFileOutputStream.close();
      } finally {
        tempFile.delete();
      }
      throw e;
    }

    bufferedInputStream.close();
    bufferedOutputStream.close();
    fileWriter.close();
    tempFileOutputStream.close();
    this.initialized = true;

    // Decodes with the platform default charset, because ByteArrayOutputStream.toString() is
    // called without a charset.
    return byteContent.toString();
  }

  @Override
  public void close() {

    if (initialized) {
      tempFile.delete();
    }
  }
}
