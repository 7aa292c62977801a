/*
 * Turns data into Java objects with Jackson. The static helper parses a JSON string into a
 * requested class. The BeanMapper implementation converts an existing object into another class
 * through a mapper kept in a field.
 */
package org.mule.extension.salesforce.internal.mapping.object;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.runtime.extension.api.exception.ModuleException;

public class ObjectMap implements BeanMapper{

  private ObjectMapper mapper = new ObjectMapper();

  /**
   * Builds a new databind mapper on each call. Any IOException from parsing is rethrown as a
   * ModuleException with INVALID_RESPONSE, and the parser error is kept as the cause.
   */
  public static <T> T mapJsonToObject(String json, Class<T> responseType) {
    com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
    try {
      return objectMapper.readValue(json, responseType);
    } catch (IOException e) {
      throw new ModuleException("Unable to convert response to BulkJobState",
                                SalesforceErrorType.INVALID_RESPONSE, e);
    }

  }

  @Override
  public <I, O> O map(I original, Class<O> destClass) {
    // convertValue serializes the source and reads it back as destClass, so properties are matched
    // by name.
    return (O) mapper.convertValue(original,destClass);
  }
}
