/*
 * Fluent builder whose with* methods store a value and return the same builder. build() passes all
 * stored values to ODataRequestAttributes. Anything never set reaches the attributes as null.
 * build() may be called more than once, and each call creates new attributes from the current
 * values.
 */
package org.mule.extension.internal.model.builders;

import java.util.List;
import java.util.Map;

import org.mule.extension.api.routing.ODataRequestAttributes;
import org.mule.runtime.api.util.MultiMap;

/**
 * Builds the OData half of a listener's attributes.
 */
public class ODataRequestAttributesBuilder {

  private String entityTypeName;
  private List<String> entityTypeFields;
  private Map<String, String> entityTypeKeys;
  private Map<String, String> systemQueryOptions;
  private MultiMap<String, String> customQueryOptions;
  private String correlationId;
  /**
   * This is a Boolean rather than a boolean, so when it is never set, null rather than false
   * reaches the attributes.
   */
  private Boolean propagateCustomErrorsFromSubflow;

  public static ODataRequestAttributesBuilder builder() {
    return new ODataRequestAttributesBuilder();
  }

  public ODataRequestAttributesBuilder withEntityTypeName(String entityTypeName) {
    this.entityTypeName = entityTypeName;
    return this;
  }

  public ODataRequestAttributesBuilder withEntityTypeFields(List<String> entityTypeFields) {
    this.entityTypeFields = entityTypeFields;
    return this;
  }

  public ODataRequestAttributesBuilder withEntityTypeKeys(Map<String, String> entityTypeKeys) {
    this.entityTypeKeys = entityTypeKeys;
    return this;
  }

  public ODataRequestAttributesBuilder withSystemQueryOptions(Map<String, String> systemQueryOptions) {
    this.systemQueryOptions = systemQueryOptions;
    return this;
  }

  public ODataRequestAttributesBuilder withCustomQueryOptions(MultiMap<String, String> customQueryOptions) {
    this.customQueryOptions = customQueryOptions;
    return this;
  }

  public ODataRequestAttributesBuilder withCorrelationId(String correlationId) {
    this.correlationId = correlationId;
    return this;
  }

  public ODataRequestAttributesBuilder withPropagateCustomErrorsFromSubflow(Boolean propagateCustomErrorsFromSubflow) {
    this.propagateCustomErrorsFromSubflow = propagateCustomErrorsFromSubflow;
    return this;
  }

  public ODataRequestAttributes build() {
    // The argument order must match the ODataRequestAttributes constructor, which takes these
    // seven values by position. Swapping two of the Map arguments would still compile, because
    // they share a type, but would put the values in the wrong fields.
    return new ODataRequestAttributes(entityTypeName, entityTypeFields, entityTypeKeys, systemQueryOptions,
                                      customQueryOptions, correlationId, propagateCustomErrorsFromSubflow);
  }
}
