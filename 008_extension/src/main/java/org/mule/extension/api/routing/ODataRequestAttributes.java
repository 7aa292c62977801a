/*
 * Carries the OData-level description of a request: the target entity type, its fields and key
 * values, the system and custom query options, a correlation id and a flag about error
 * propagation. It is a plain holder with no validation, and the full constructor stores every
 * argument as passed, so nulls and the caller's own collections end up in the fields.
 */
package org.mule.extension.api.routing;

import java.util.List;
import java.util.Map;

import org.mule.runtime.api.util.MultiMap;

public class ODataRequestAttributes {

  private String entityTypeName;
  private List<String> entityTypeFields;
  private Map<String, String> entityTypeKeys;
  private Map<String, String> systemQueryOptions;
  private MultiMap<String, String> customQueryOptions;
  private String correlationId;
  private Boolean propagateCustomErrorsFromSubflow;

  /**
   * Leaves every field null, including the Boolean flag.
   */
  public ODataRequestAttributes() {}

  public ODataRequestAttributes(String entityTypeName, List<String> entityTypeFields, Map<String, String> entityTypeKeys,
                                Map<String, String> systemQueryOptions, MultiMap<String, String> customQueryOptions,
                                String correlationId, Boolean propagateCustomErrorsFromSubflow) {
    this.entityTypeName = entityTypeName;
    this.entityTypeFields = entityTypeFields;
    this.entityTypeKeys = entityTypeKeys;
    this.systemQueryOptions = systemQueryOptions;
    this.customQueryOptions = customQueryOptions;
    this.correlationId = correlationId;
    this.propagateCustomErrorsFromSubflow = propagateCustomErrorsFromSubflow;
  }

  public String getEntityTypeName() {
    return entityTypeName;
  }

  public List<String> getEntityTypeFields() {
    return entityTypeFields;
  }

  public Map<String, String> getEntityTypeKeys() {
    return entityTypeKeys;
  }

  /**
   * Returns the MultiMap field under its Map type.
   */
  public Map<String, String> getCustomQueryOptions() {
    return customQueryOptions;
  }

  public Map<String, String> getSystemQueryOptions() {
    return systemQueryOptions;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  /**
   * Boxed Boolean, so callers must handle null before unboxing.
   */
  public Boolean getPropagateCustomErrorsFromSubflow() {
    return this.propagateCustomErrorsFromSubflow;
  }
}
