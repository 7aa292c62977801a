package org.mule.extension.rds.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * A describe filter: a filter name and the values it accepts.
 */
public class Filter implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private List<String> values;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<String> getValues() {
    return values;
  }

  public void setValues(List<String> values) {
    this.values = values;
  }
}
