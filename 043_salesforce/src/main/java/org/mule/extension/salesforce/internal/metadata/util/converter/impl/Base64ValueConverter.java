/*
 * Decodes a value's string form as base64 and returns the decoded bytes, or null for null input.
 */
package org.mule.extension.salesforce.internal.metadata.util.converter.impl;

import com.google.common.base.Charsets;

import org.apache.commons.codec.binary.Base64;
import org.mule.extension.salesforce.internal.metadata.util.converter.ValueConverter;

public class Base64ValueConverter implements ValueConverter {

  @Override
  public Object convertValue(Object valueAsObject) {
    String base64String = valueAsObject != null ? valueAsObject.toString() : null;

    if (base64String == null) {
      return null;
    }
    // The string is turned into UTF-8 bytes first because decodeBase64 here takes a byte array.
    return Base64.decodeBase64(base64String.getBytes(Charsets.UTF_8));
  }

}
