package com.valrino.software.qflex.mule.analytics.injection;

import com.valrino.software.qflex.mule.analytics.utils.FileUtils;
import com.valrino.software.qflex.mule.analytics.utils.JarUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Base for injectors that rewrite file contents. Subclasses return new bytes from makeForFile, or
 * null to leave the file as it is.
 */
public abstract class FormattedUpdatingInjector extends Injector {

  protected String targetPath;

  protected List<String> fileIncludePatterns;
  protected List<String> fileExcludePatterns;

  protected List<String> libIncludePatterns;
  protected List<String> libExcludePatterns;

  @Override
  protected void getProperties() {
    targetPath = (String) parameters.get("targetPath");

    fileIncludePatterns = (List) parameters.get("fileIncludePatterns");
    fileExcludePatterns = (List) parameters.get("fileExcludePatterns");

    libIncludePatterns = (List) parameters.get("libIncludePatterns");
    libExcludePatterns = (List) parameters.get("libExcludePatterns");
  }

  protected void process() throws Exception {
    //prerequisites:
    //- either targetPath, or pair (fileIncludePatterns, libIncludePatterns), must be defined
    //- fileIncludePatterns and fileExcludePatterns are intended to find files inside application folder, and inside libraries
    //- libIncludePatterns and libExcludePatterns are intended to find libraries inside application folder

    //flow description:
    //case targetPath defined:
    //- looking for the target file by the exact path
    //- if target file exists, calling the abstract method makeForFile() and tracking the result
    //case targetPath not defined:
    //- looking for files by patterns in application folder
    //- looking for libraries, extracting them to special randomly named folders
    //- looking for files inside them and tracking changed lib files
    //- calling the makeForFile() method
    //- repacking changed libraries and removing the extracted folders
    //
    //in both cases, the injection parameters are the same; the only difference is that by targetPath it's one file, and by patterns in application folder it's a set of files

    if (targetPath != null && !targetPath.isEmpty()) {
      // A non-empty targetPath takes precedence: the include and exclude patterns are then
      // ignored.
      Path path = applicationFolderPath.resolve(targetPath);

      // A missing target, or a folder, is skipped silently instead of failing.
      if (!path.toFile().isFile())
        return; //no need to do anything if target isn't a file

      byte[] content = Files.readAllBytes(path);

      byte[] newContent = makeForFile(content, new FileMetadata(path));

      if (newContent != null) {
        // recoveryCreator may be null, so this can run without recovery tracking.
        if (recoveryCreator != null)
          recoveryCreator.wantToModifyFile(path);

        // TRUNCATE_EXISTING keeps the old tail bytes from surviving when the new content is
        // shorter.
        Files.write(path, newContent, StandardOpenOption.TRUNCATE_EXISTING);
      }
    }
    else {
      if (fileIncludePatterns != null && fileIncludePatterns.size() > 0) {
        Set<Path> paths = FileUtils.glob(applicationFolderPath, fileIncludePatterns, fileExcludePatterns);

        for (Path path: paths) {
          byte[] content = Files.readAllBytes(path);

          byte[] newContent = makeForFile(content, new FileMetadata(path));

          if (newContent != null) {
            if (recoveryCreator != null)
              recoveryCreator.wantToModifyFile(path);

            Files.write(path, newContent, StandardOpenOption.TRUNCATE_EXISTING);
          }
        }
      }

      if (libIncludePatterns != null && libIncludePatterns.size() > 0) {
        Set<Path> libraryPaths = FileUtils.glob(applicationFolderPath, libIncludePatterns, libExcludePatterns);

        for (Path libraryPath: libraryPaths) {
          // Each library is extracted next to itself into a UUID-named folder, so repeated or
          // parallel extractions get distinct names.
          Path libraryFolderPath = Paths.get(libraryPath.getParent().toString(), UUID.randomUUID().toString());

          JarUtils.extract(libraryPath, libraryFolderPath);

          try {

          Set<Path> libraryFilePaths = FileUtils.glob(libraryFolderPath, fileIncludePatterns, fileExcludePatterns);

          boolean libChanged = false;

          for (Path libraryFilePath: libraryFilePaths) {
            byte[] content = Files.readAllBytes(libraryFilePath);

            byte[] newContent = makeForFile(content, new FileMetadata(libraryFilePath));

            if (newContent != null) {
              if (recoveryCreator != null)
                recoveryCreator.wantToModifyFileInsideLibrary(libraryFilePath, libraryPath, libraryFolderPath);

              Files.write(libraryFilePath, newContent, StandardOpenOption.TRUNCATE_EXISTING);

              libChanged = true;
            }
          }

          // Only changed libraries are repacked. Untouched ones keep their original bytes.
          if (libChanged) {
            JarUtils.make(libraryFolderPath, libraryPath, true);
          }

          } finally {
            // The extraction folder is removed whether or not the library changed.
            FileUtils.removeWithContents(libraryFolderPath);
          }
        }
      }
    }
  }

  /**
   * Returns the new bytes to write, or null for no change. content is the whole current file.
   */
  protected abstract byte[] makeForFile(byte[] content, FileMetadata fileMetadata) throws Exception;

}
