package com.valrino.software.qflex.mule.analytics.injection;

import com.valrino.software.qflex.mule.analytics.utils.FileUtils;

import java.nio.file.Path;

/**
 * What the injectors know of the file they rewrite: its path and its lower-cased extension.
 */
public class FileMetadata {

  private Path path;

  public FileMetadata(Path path) {
    this.path = path;
  }

  public String getExtension() {
    return FileUtils.getFileExtension(path.getFileName().toString());
  }

}
