package org.mule.runtime.api.meta.model.display;

/** Stand-in: what kind of path a parameter takes. */
public final class PathModel {

  /** Stand-in: file, directory or either. */
  public enum Type {
    FILE, DIRECTORY, ANY
  }

  private PathModel() {}
}
