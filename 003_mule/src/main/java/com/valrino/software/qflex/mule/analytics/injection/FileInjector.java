/*
 * Adds, replaces or removes one file under the extracted application folder, with targetPath
 * resolved against that folder. Parameters are read once at construction, and make runs after the
 * base class has set the folder and recovery creator. Each change is reported to the recovery
 * creator before the file system is touched. The source is either copied as is or, when evaluate
 * is set, rendered as a template with the injector's parameters.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import com.valrino.software.qflex.mule.analytics.utils.FileUtils;
import com.valrino.software.qflex.mule.analytics.utils.FreemarkerTemplateEvaluator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class FileInjector extends Injector {

  protected String sourcePath;
  protected boolean evaluate;
  protected String targetPath;
  protected String injectionMode;

  public FileInjector(Map<String, Object> parameters) {
    this.parameters = parameters;
    getProperties();
  }

  @Override
  protected void getProperties() {
    sourcePath = (String) parameters.get("sourcePath");
    // evaluate must be present in the parameters, since the Boolean is unboxed here.
    evaluate = (Boolean) parameters.get("evaluate");
    targetPath = (String) parameters.get("targetPath");
    injectionMode = (String) parameters.get("injectionMode");
  }

  @Override
  protected void make() throws Exception {
    FileInjectionMode mode = FileInjectionMode.fromString(injectionMode);

    //basic rules:
    //add - if source is a folder, throw exception
    //the same - if target is a folder, throw exception
    //target must not exist (methodology: don't modify), for remove - target mustn't be a folder

    Path targetFile = applicationFolderPath.resolve(targetPath);

    if (mode == FileInjectionMode.Remove) {
      // Removing a missing target is not an error, so a repeated run still succeeds.
      if (!targetFile.toFile().exists())
        return; //nothing to do
      else {
        if (targetFile.toFile().isDirectory())
          throw new Exception("Target is the folder");
        else {
          // Reported before the delete, while the target still exists.
          recoveryCreator.wantToRemoveFile(targetFile);

          Files.delete(targetFile);
        }
      }
    }
    else if (mode == FileInjectionMode.Add || mode == FileInjectionMode.Replace) {
      String sourceAbsolutePath = null;

      // Only a plain copy source is checked up front; a template source goes straight to the
      // evaluator.
      if (!evaluate) {
        //source is the whole path, not a pattern

        sourceAbsolutePath = FileUtils.getResourceAbsolutePath(sourcePath);
        if (sourceAbsolutePath == null)
          throw new Exception("Source path can't be resolved");

        Path sourceFile = Paths.get(sourceAbsolutePath);

        if (!sourceFile.toFile().exists())
          throw new Exception("Source doesn't exist");

        if (sourceFile.toFile().isDirectory())
          throw new Exception("Source is the folder");
      }

      if (mode == FileInjectionMode.Replace) {
        if (targetFile.toFile().exists()) {
          if (targetFile.toFile().isDirectory())
            throw new Exception("Target is the folder");

          // Reported before the delete, while the old file still exists.
          recoveryCreator.wantToModifyFile(targetFile);

          Files.delete(targetFile);
        }
        else
          recoveryCreator.wantToAddFile(targetFile);
      }
      else { //Add
        // Add refuses to overwrite, unlike Replace, which deletes an existing file first and
        // records it as modified rather than added.
        if (targetFile.toFile().exists())
          throw new Exception("Target already exists");

        recoveryCreator.wantToAddFile(targetFile);
      }

      if (evaluate)
        FreemarkerTemplateEvaluator.evaluateFileToFile(sourcePath, parameters, targetFile.toString());
      else
        FileUtils.copyFile(sourceAbsolutePath, targetFile.toString());
    }
  }

}
