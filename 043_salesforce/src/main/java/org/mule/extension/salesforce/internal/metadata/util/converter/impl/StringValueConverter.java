/*
 * Converts any field value to its text through toString; null stays null rather than becoming the
 * text "null".
 */
package org.mule.extension.salesforce.internal.metadata.util.converter.impl;

import org.mule.extension.salesforce.internal.metadata.util.converter.ValueConverter;

/**
 * String-value converter.
 */
public class StringValueConverter implements ValueConverter {

  @Override
  public Object convertValue(Object valueAsObject) {
    return valueAsObject == null ? null : valueAsObject.toString();
  }

}
