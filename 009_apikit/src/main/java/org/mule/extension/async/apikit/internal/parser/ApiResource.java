/*
 * Locates and unpacks an API asset stored in the local Maven repository. The constructor parses
 * group, asset and version from a colon-separated coordinate. The path getters build the zip
 * location under ~/.m2/repository and prefer the fat-evented-api zip when it exists.
 * extractZipFile unpacks a zip into a new temporary directory, and deleteDirectory removes such a
 * directory tree.
 */
package org.mule.extension.async.apikit.internal.parser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ApiResource {

  private final String group;
  private final String assetId;
  private final String version;

  public static final String OS_NAME = "os.name";
  public static final String OS_NAME_WINDOWS = "Windows";

  public ApiResource(String resource) {
    // Takes the third to fifth parts: resource::grp:asset:1.0.0 splits into resource, an empty
    // string, grp, asset and 1.0.0, which gives group grp. A coordinate with fewer than five parts
    // throws ArrayIndexOutOfBoundsException.
    String[] elements = resource.split(":");
    this.group = elements[2];
    this.assetId = elements[3];
    this.version = elements[4];
  }


  private static String getLocalMavenRepository() {
    String userHome = System.getProperty("user.home");
    String mavenRepoDir = ".m2" + File.separator + "repository";
    return userHome + File.separator + mavenRepoDir;
  }

  public static String extractZipFile(String resourceUrl) throws IOException {
    File zipFile = new File(resourceUrl);

    if (!zipFile.exists()) {
      throw new FileNotFoundException("Zip file not found: " + resourceUrl);
    }

    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
      // Each call creates a fresh directory prefixed zip-extract and leaves it in place;
      // deleteDirectory can remove it.
      File tempDir = Files.createTempDirectory("zip-extract").toFile();
      extractEntries(zis, tempDir.getAbsolutePath());
      String absolutePath = tempDir.getAbsolutePath();
      // On Windows the returned path uses forward slashes, so C:\tmp\zip-extract1 becomes
      // C:/tmp/zip-extract1.
      if (System.getProperty(OS_NAME).contains(OS_NAME_WINDOWS)) {
        absolutePath = absolutePath.replace("\\", "/");
      }
      return absolutePath;
    }
  }

  private static void extractEntries(ZipInputStream zis, String outputDir) throws IOException {
    byte[] buffer = new byte[1024];
    ZipEntry entry;
    Path outputPath = Paths.get(outputDir).normalize();

    while ((entry = zis.getNextEntry()) != null) {
      String filePath = outputDir + File.separator + entry.getName();

      // Reject entries that would be written outside the output directory
      if (!Paths.get(filePath).normalize().startsWith(outputPath)) {
        throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
      }

      // Create directories if necessary
      if (entry.isDirectory()) {
        Files.createDirectories(Paths.get(filePath));
      } else {
        Files.createDirectories(Paths.get(filePath).getParent());

        // Extract file contents
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
          int len;
          // ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
          // exactly one entry before getNextEntry advances.
          while ((len = zis.read(buffer)) > 0) {
            fos.write(buffer, 0, len);
          }
        }
      }

    }
  }

  public String getEventedApiPath() {
    // Group grp, asset a and version 1.0.0 give
    // <home>/.m2/repository/grp/a/1.0.0/a-1.0.0-evented-api.zip, with the group used as a single
    // directory name exactly as given.
    return getLocalMavenRepository() + File.separator + this.group + File.separator + this.assetId + File.separator
        + this.version + File.separator + this.assetId + "-" + this.version + "-evented-api.zip";
  }

  public String getFatEventedApiPath() {
    return getLocalMavenRepository() + File.separator + this.group + File.separator + this.assetId + File.separator
        + this.version + File.separator + this.assetId + "-" + this.version + "-fat-evented-api.zip";
  }


  public boolean fatEventedApiExists() {
    return (new File(this.getFatEventedApiPath())).exists();
  }

  public String getApiPath() {
    // Existence is checked on every call, so the choice follows whatever is on disk at that
    // moment.
    return fatEventedApiExists() ? this.getFatEventedApiPath() : this.getEventedApiPath();
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
  }

  public static void deleteDirectory(final String apidir) throws IOException {
    Path path = Paths.get(apidir);
    try (Stream<Path> stream = Files.walk(path)) {
      // Reverse order puts children before their parents, so each directory is already empty when
      // its delete runs.
      stream.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }
}
