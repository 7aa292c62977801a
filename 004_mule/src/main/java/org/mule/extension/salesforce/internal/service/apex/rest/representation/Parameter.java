/*
 * Pairs a parameter name with a Type and renders the pair as "name=type".
 */
package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

public class Parameter implements Serializable {

  private static final long serialVersionUID = -1428791997596204361L;
  private Type type;
  private String parameterName;

  public Parameter() {
  }

  /**
   * These constructors wrap the string as a plain Type name, with neither the list flag nor the
   * map flag set.
   */
  public Parameter(String type) {
    this.type = new Type(type);
  }

  public Parameter(String type, String parameterName) {
    this.type = new Type(type);
    this.parameterName = parameterName;
  }


  @NotNull
  public Type getType() {
    return type;
  }

  public void setType(@NotNull Type type) {
    this.type = type;
  }

  public String getParameterName() {
    return parameterName;
  }

  public void setParameterName(@NotNull String parameterName) {
    this.parameterName = parameterName;
  }

  @Override
  public String toString() {
    // Goes through Type.toString, which yields the text "null" when the type cannot be rendered,
    // while getParameterAsString below passes the SalesforceException on. For example, new
    // Parameter("Integer", "count") gives "count=Integer".
    return parameterName + "=" + type;
  }


  @NotNull
  public String getParameterAsString() throws SalesforceException {
    return parameterName + "=" + getType().getTypeAsString();
  }

}
