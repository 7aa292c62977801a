/*
 * Serializable key and value pair of an RDS resource; RDSModelFactory.wrapTagList copies both,
 * unchecked, into a new AWS SDK tag, so either may be null.
 */
package org.mule.extension.rds.api.model;

import java.io.Serializable;

/**
 * A key and value attached to an RDS resource.
 */
public class Tag implements Serializable {

  private static final long serialVersionUID = 1L;

  private String key;
  private String value;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
