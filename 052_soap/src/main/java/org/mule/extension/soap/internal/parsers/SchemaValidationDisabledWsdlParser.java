package org.mule.extension.soap.internal.parsers;

import java.util.Collections;
import java.util.Map;

import org.mule.extension.soap.internal.transport.WsdlResourceLocator;

/**
 * Parses the WSDL model only: without schema validation no schema is needed.
 */
public class SchemaValidationDisabledWsdlParser extends WsdlParser {

  public SchemaValidationDisabledWsdlParser(String serviceName, String servicePort) {
    super(serviceName, servicePort);
  }

  @Override
  protected Map<String, String> parseSchemas(String location, WsdlResourceLocator resourceLocator) {
    return Collections.emptyMap();
  }
}
