package org.mule.extension.microsoftdynamics365.internal.utils.rest;

import java.util.Map;

/**
 * A complex type of the service metadata: its name and its properties by name.
 */
public class Dynamics365ComplexType {

  private String name;
  private Map<String, Dynamics365ActionParameter> properties;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Map<String, Dynamics365ActionParameter> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, Dynamics365ActionParameter> properties) {
    this.properties = properties;
  }
}
