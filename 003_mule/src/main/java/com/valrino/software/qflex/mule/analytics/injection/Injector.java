/*
 * The public make stores the application folder and recovery creator in fields, then calls the
 * subclass's make, which reads them. Subclass constructors set parameters and call getProperties
 * before that.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import com.valrino.software.qflex.mule.analytics.injection.recovery.RecoveryCreator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

// Injector is the base class; all injectors extend this:

public abstract class Injector {

  protected Map<String, Object> parameters;

  protected Path applicationFolderPath;

  protected RecoveryCreator recoveryCreator;

  public void make(Path applicationFolderPath, RecoveryCreator recoveryCreator) throws Exception {
    this.applicationFolderPath = applicationFolderPath;
    this.recoveryCreator = recoveryCreator;

    // A null map becomes empty, so subclass make code can call get on it.
    if (parameters == null)
      parameters = new HashMap<>();

    make();
  }

  public void make(String applicationFolderPath, RecoveryCreator recoveryCreator) throws Exception {
    make(Paths.get(applicationFolderPath), recoveryCreator);
  }

  protected abstract void getProperties();

  protected abstract void make() throws Exception;

}
