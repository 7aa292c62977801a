package org.mule.extension.microsoftdynamics365.internal.utils.rest;

import java.util.Map;

/**
 * An action of the service metadata: its name, whether it is bound, its parameters by name and its return type.
 */
public class Dynamics365Action {

  private String name;
  private boolean bound;
  private Map<String, Dynamics365ActionParameter> parameters;
  private Dynamics365ActionReturnType returnType;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isBound() {
    return bound;
  }

  public void setBound(boolean bound) {
    this.bound = bound;
  }

  public Map<String, Dynamics365ActionParameter> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, Dynamics365ActionParameter> parameters) {
    this.parameters = parameters;
  }

  public Dynamics365ActionReturnType getReturnType() {
    return returnType;
  }

  public void setReturnType(Dynamics365ActionReturnType returnType) {
    this.returnType = returnType;
  }
}
