package org.mule.runtime.container.api;

import java.io.File;

/** Stand-in for the host's folder layout: the execution folder is a "mule-execution" folder in the temp dir. */
public final class MuleFoldersUtil {

  private MuleFoldersUtil() {}

  public static File getExecutionFolder() {
    File folder = new File(System.getProperty("java.io.tmpdir"), "mule-execution");
    folder.mkdirs();
    return folder;
  }
}
