/*
 * Decodes a Base64 text value into raw bytes, passing null through unchanged.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import com.google.common.base.Charsets;

import org.apache.commons.codec.binary.Base64;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;

/**
 * Base64-value converter.
 */
public class Base64ValueConverter implements ValueConverter {

  @Override
  public Object convertValue(Object valueAsObject) {
    String base64String = valueAsObject != null ? valueAsObject.toString() : null;
    if (base64String == null) {
      return null;
    }
    // The text is turned into UTF-8 bytes before decoding, and the result is a byte array rather
    // than a string.
    return Base64.decodeBase64(base64String.getBytes(Charsets.UTF_8));
  }

}
