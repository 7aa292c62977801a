/*
 * One key to delete, held as value, with an optional version that stays null unless set; both are
 * plain serializable bean properties.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * A key, with an optional version, to delete.
 */
public class KeyVersion implements Serializable {

  private static final long serialVersionUID = 1L;

  private String value;
  private String version;

  public KeyVersion() {}

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
