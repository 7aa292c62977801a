/*
 * Groups two optional connector parameters that supply substitution tokens for an update's
 * expressions. One map goes from name tokens to attribute names, the other from value tokens to
 * attribute values. Both are only read here and stay null when the user leaves them out.
 */
package org.mule.extension.dynamodb.internal.operation.param;

import java.util.Map;

import org.mule.extension.dynamodb.api.model.AttributeValue;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Substitution tokens for the names and values used in an update's expressions.
 */
public class Expression {

  @Parameter
  @Optional
  @Summary("One or more substitution tokens for attribute names in an expression.")
  private Map<String, String> attributeNames;

  @Parameter
  @Optional
  @Summary("One or more values that can be substituted in an expression.")
  private Map<String, AttributeValue> attributeValues;

  public Map<String, String> getAttributeNames() {
    return attributeNames;
  }

  public Map<String, AttributeValue> getAttributeValues() {
    return attributeValues;
  }
}
