package org.mule.extension.soap.internal;

/**
 * Chooses the validator: the full one when schema validation is enabled, else the one that accepts everything.
 */
public class WsdlValidatorBuilder {

  public WsdlValidator from(Wsdl wsdl, boolean schemaValidationEnabled) {
    return schemaValidationEnabled ? new FullWsdlValidator(wsdl) : new EmptyWsdlValidator();
  }
}
