/*
 * Copies a resource folder tree into the extracted application, or deletes a folder there, with
 * targetPath resolved against the application folder. For Add and Replace, both sourcePath and
 * sourceRootPath are resolved and checked to be existing folders. The tree under sourcePath is
 * then walked, and each entry is placed in the target at its path relative to sourceRootPath. So
 * with root res/app and source res/app/conf, the file res/app/conf/a.xml lands at
 * target/conf/a.xml. Every file touched is reported to the recovery creator before it changes.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import com.valrino.software.qflex.mule.analytics.utils.FileUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;

public class FolderInjector extends Injector {

  protected String sourcePath;
  protected String sourceRootPath;
  protected String targetPath;
  protected String injectionMode;

  public FolderInjector(Map<String, Object> parameters) {
    this.parameters = parameters;
    getProperties();
  }

  @Override
  protected void getProperties() {
    sourcePath = (String) parameters.get("sourcePath");
    sourceRootPath = (String) parameters.get("sourceRootPath");
    targetPath = (String) parameters.get("targetPath");
    injectionMode = (String) parameters.get("injectionMode");
  }

  @Override
  protected void make() throws Exception {
    FileInjectionMode mode = FileInjectionMode.fromString(injectionMode);

    //basic rules:
    //for remove - if target is a file, throw exception
    //you can always add sources to target folder

    Path targetFile = applicationFolderPath.resolve(targetPath);

    if (mode == FileInjectionMode.Remove) {
      if (!targetFile.toFile().exists())
        return; //nothing to do
      else {
        if (!targetFile.toFile().isDirectory())
          throw new Exception("Target isn't the folder");
        else {
          // Each file inside is reported on its own before the whole tree is deleted in one call.
          List<Path> filePaths = FileUtils.getAllFilePaths(targetFile);
          for (Path filePath: filePaths)
            recoveryCreator.wantToRemoveFile(filePath);

          FileUtils.removeWithContents(targetFile);
        }
      }
    }
    else if (mode == FileInjectionMode.Add || mode == FileInjectionMode.Replace) {
      //source is the whole path, not a pattern

      Path sourceAbsolutePath = getSourceFolderAbsolutePath(sourcePath);

      Path sourceRootAbsolutePath = getSourceFolderAbsolutePath(sourceRootPath);

      //recursive copy preserving the source tree from root to sourcePath

      Files.walkFileTree(sourceAbsolutePath, new SimpleFileVisitor<Path>() {

        @Override
        public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
          // Folders between sourceRootPath and sourcePath are created too, because the relative
          // path starts at the root, not at sourcePath.
          Path path = targetFile.resolve(sourceRootAbsolutePath.relativize(dir));

          if (!Files.exists(path)) {
            Files.createDirectories(path);
          }

          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
          Path path = targetFile.resolve(sourceRootAbsolutePath.relativize(file));

          // Add never overwrites: an existing target file is skipped silently rather than failing,
          // and nothing is reported for it.
          if (mode == FileInjectionMode.Add) {
            if (!Files.exists(path)) {
              recoveryCreator.wantToAddFile(path);

              Files.copy(file, path, StandardCopyOption.REPLACE_EXISTING);
            }
          }
          else {
            // Replace copies every file, reporting an existing one as modified and a new one as
            // added.
            if (Files.exists(path))
              recoveryCreator.wantToModifyFile(path);
            else
              recoveryCreator.wantToAddFile(path);

            Files.copy(file, path, StandardCopyOption.REPLACE_EXISTING);
          }

          return FileVisitResult.CONTINUE;
        }

      });
    }
  }

  /**
   * Both source parameters are required; a null, unresolvable, missing or non-folder path each
   * throws with its own message.
   */
  private Path getSourceFolderAbsolutePath(String path) throws Exception {
    if (path == null)
      throw new Exception("Source path can't be null");

    String absolutePath = FileUtils.getResourceAbsolutePath(path);
    if (absolutePath == null)
      throw new Exception("Source path can't be resolved");

    Path absoluteFolder = Paths.get(absolutePath);

    if (!absoluteFolder.toFile().exists())
      throw new Exception("Source doesn't exist");

    if (!absoluteFolder.toFile().isDirectory())
      throw new Exception("Source isn't the folder");

    return absoluteFolder;
  }

}
