/*
 * Parses a JSON input stream into a map of field names to values with Jackson, and reports
 * unreadable input as a TransformException.
 */
package org.mule.extension.salesforce.internal.service.transport.transformer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.mule.extension.salesforce.internal.service.transport.transformer.exception.TransformException;

public class JsonInputStreamToMap implements Transformer<InputStream, Map<String, Object>> {

  @Override
  public Map<String, Object> transform(final InputStream element) throws TransformException {
    return processElement(element);
  }

  private Map<String, Object> processElement(final InputStream element) throws TransformException {
    // A new mapper is built on every call, so no state is shared between calls.
    final ObjectMapper objectMapper = new ObjectMapper();
    // The anonymous TypeReference subclass keeps the generic type, so Jackson builds a HashMap
    // keyed by String.
    final TypeReference<HashMap<String, Object>> typeReference = new TypeReference<HashMap<String, Object>>() {};

    try {
      // Malformed text, or a top-level JSON array rather than an object, raises an IOException
      // here.
      return objectMapper.readValue(element, typeReference);
    } catch (final IOException e) {
      throw new TransformException(
          "Invalid content. The given input stream does not contain a valid JSON.", e);
    }
  }
}
