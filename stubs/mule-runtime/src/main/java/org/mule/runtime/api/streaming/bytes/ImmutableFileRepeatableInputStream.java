package org.mule.runtime.api.streaming.bytes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** Stand-in for the host's stream over a file that is not changed while read; the file may go when it is closed. */
public class ImmutableFileRepeatableInputStream extends InputStream {

  private final File file;
  private final boolean autoDelete;
  private InputStream delegate;

  public ImmutableFileRepeatableInputStream(File file, boolean autoDelete) {
    this.file = file;
    this.autoDelete = autoDelete;
  }

  public File getFile() {
    return file;
  }

  private InputStream delegate() throws IOException {
    if (delegate == null) {
      delegate = Files.newInputStream(file.toPath());
    }
    return delegate;
  }

  @Override
  public int read() throws IOException {
    return delegate().read();
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return delegate().read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    if (delegate != null) {
      delegate.close();
    }
    if (autoDelete) {
      file.delete();
    }
  }
}
