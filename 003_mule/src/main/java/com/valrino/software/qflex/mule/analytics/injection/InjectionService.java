package com.valrino.software.qflex.mule.analytics.injection;

import com.valrino.software.qflex.mule.analytics.injection.recovery.RecoveryCreator;
import com.valrino.software.qflex.mule.analytics.injection.recovery.RecoveryRestorer;
import com.valrino.software.qflex.mule.analytics.utils.FileUtils;
import com.valrino.software.qflex.mule.analytics.utils.JarUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

public class InjectionService {

  /**
   * All work happens in a fresh UUID-named folder under workingFolderPath. On success the JAR at
   * jarFilePath is overwritten in place.
   */
  public static InjectionResponse make(String jarFilePath, String workingFolderPath, List<Injection> injections) {
    //returns null if there are no injections; on success the response carries no error

    if ((injections == null) || (injections.size() == 0))
      return null;

    Path applicationFolderPath = Paths.get(workingFolderPath, UUID.randomUUID().toString());

    try {
      //extracting files

      JarUtils.extract(Paths.get(jarFilePath), applicationFolderPath);

      //restoring from possibly prior failure

      RecoveryRestorer recoveryRestorer = new RecoveryRestorer(applicationFolderPath);

      // The restore runs before any injector, so leftovers from an earlier interrupted run are
      // undone before new changes are recorded.
      recoveryRestorer.make();

      //making changes

      RecoveryCreator recoveryCreator = new RecoveryCreator(applicationFolderPath);

      for (Injection injection: injections) {
        // Injections without injectors are skipped. Injectors run in list order and share one
        // recoveryCreator.
        if ((injection.getInjectors() == null) || (injection.getInjectors().size() == 0))
          continue;

        for (Injector injector: injection.getInjectors())
          injector.make(applicationFolderPath, recoveryCreator);
      }

      // Reached only after every injector succeeded. An exception skips this step and the
      // repacking, so jarFilePath is not rewritten.
      recoveryCreator.writeChanges();

      //creating output JAR at the place of the old one

      JarUtils.make(applicationFolderPath, Paths.get(jarFilePath), true);

      //removing all temp data and files

      FileUtils.removeWithContents(applicationFolderPath);

      //done

      return new InjectionResponse(null);
    }
    catch (Exception e) {
      e.printStackTrace();

      try {
        FileUtils.removeWithContents(applicationFolderPath);
      }
      catch (Exception ignored) {
      }

      // Falls back to toString, so a failure never yields a null error. Null stays reserved for
      // success.
      String error = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : e.toString();

      return new InjectionResponse(error);
    }
  }

  /**
   * Only undoes earlier recorded changes: it extracts the JAR, restores, and repacks.
   */
  public static InjectionResponse restore(String jarFilePath, String workingFolderPath) {
    //on success the response carries no error

    Path applicationFolderPath = Paths.get(workingFolderPath, UUID.randomUUID().toString());

    try {
      //extracting files

      JarUtils.extract(Paths.get(jarFilePath), applicationFolderPath);

      //restoring from possibly prior failure

      RecoveryRestorer recoveryRestorer = new RecoveryRestorer(applicationFolderPath);

      recoveryRestorer.make();

      //creating output JAR at the place of the old one

      JarUtils.make(applicationFolderPath, Paths.get(jarFilePath), true);

      //removing all temp data and files

      FileUtils.removeWithContents(applicationFolderPath);

      //done

      return new InjectionResponse(null);
    }
    catch (IOException e) {
      // Only IOException is caught here. Other exceptions propagate to the caller.
      e.printStackTrace();

      try {
        FileUtils.removeWithContents(applicationFolderPath);
      }
      catch (Exception ignored) {
      }

      String error = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : e.toString();

      return new InjectionResponse(error);
    }
  }

}
