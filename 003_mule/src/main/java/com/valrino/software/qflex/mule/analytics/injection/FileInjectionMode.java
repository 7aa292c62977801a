/*
 * Names the three ways an injector may treat its target, each tied to the lowercase word used in
 * parameters; fromString matches that word exactly, case included, and throws on anything else.
 */
package com.valrino.software.qflex.mule.analytics.injection;

public enum FileInjectionMode {

  Add("add"),
  Replace("replace"),
  Remove("remove");

  private String mode;

  FileInjectionMode(String mode) {
    this.mode = mode;
  }

  public String getValue() {
    return mode;
  }

  public static FileInjectionMode fromString(String text) {
    for (FileInjectionMode b : FileInjectionMode.values()) {
      if (b.getValue().equals(text)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Invalid FileInjectionMode value: " + text);
  }

}
