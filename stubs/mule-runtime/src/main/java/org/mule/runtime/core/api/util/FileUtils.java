package org.mule.runtime.core.api.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in for the host's file utilities. */
public final class FileUtils {

  private FileUtils() {}

  /** Creates the file, and its parent folders, when it doesn't exist yet. */
  public static File createFile(String filename) throws IOException {
    File file = new File(filename);
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      Files.createDirectories(parent.toPath());
    }
    file.createNewFile();
    return file;
  }

  /** Writes the whole stream to the file, replacing its content, and closes the stream. */
  public static void copyStreamToFile(InputStream input, File destination) throws IOException {
    try (InputStream in = input) {
      Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
