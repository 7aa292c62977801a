/*
 * Declares the entity-level inputs of an operation as Mule SDK parameters that the runtime fills
 * in. These are the entity type name, the chosen property fields, the key name/value pairs and the
 * system query options. The class has no constructor or setters and only exposes the values
 * through getters.
 */
package org.mule.extension.api.routing;

import java.util.List;
import java.util.Map;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class ODataRequestParameters {

  @Parameter
  @Summary("Entity type name specified by the Entity Data Model")
  private String entityTypeName;

  @Parameter
  @Summary("List of property fields from the Entity type")
  private List<String> entityTypeFields;

  @Parameter
  @Summary("Map of entity key names and values")
  private Map<String, String> entityTypeKeys;

  /**
   * Keyed by option name, so each system query option holds at most one value here.
   */
  @Parameter
  @Summary("Map of system query options")
  private Map<String, String> systemQueryOptions;

  public String getEntityTypeName() {
    return entityTypeName;
  }

  public List<String> getEntityTypeFields() {
    return entityTypeFields;
  }

  public Map<String, String> getEntityTypeKeys() {
    return entityTypeKeys;
  }

  public Map<String, String> getSystemQueryOptions() {
    return systemQueryOptions;
  }
}
