/*
 * Fault raised when a request's Content-Type differs from the one the SOAP version requires; the
 * message names both values.
 */
package org.mule.extension.soap.api.exception;

import static java.lang.String.format;
import static org.mule.extension.soap.api.exception.SoapRequestValidatorErrors.UNSUPPORTED_MEDIA_TYPE;

public class UnsupportedMediaTypeException extends SoapFaultException {

  public UnsupportedMediaTypeException(String expected, String received) {
    super(format("SOAP message expects Content-Type '%s' but received '%s'.", expected, received),
          UNSUPPORTED_MEDIA_TYPE);
  }
}
