/*
 * Turns a value's string form into a Boolean, returning null for null or empty input.
 */
package org.mule.extension.salesforce.internal.metadata.util.converter.impl;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.internal.metadata.util.converter.ValueConverter;

public class BooleanValueConverter implements ValueConverter {

  @Override
  public Object convertValue(Object valueAsObject) {
    // string value is kept
    String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;

    // Boolean.valueOf gives true only for "true" in any case, so other non-empty text, such as
    // "yes" or "1", becomes false.
    return StringUtils.isEmpty(valueAsString) ? null : Boolean.valueOf(valueAsString);
  }

}
