/*
 * Converts a value's text form to a Boolean, treating null or empty text as no value.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;

/**
 * Boolean-value converter.
 */
public class BooleanValueConverter implements ValueConverter {

  @Override
  public Object convertValue(Object valueAsObject) {
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
    // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" become
    // false, while "" becomes null.
    return StringUtils.isEmpty(valueAsString) ? null : Boolean.valueOf(valueAsString);
  }

}
