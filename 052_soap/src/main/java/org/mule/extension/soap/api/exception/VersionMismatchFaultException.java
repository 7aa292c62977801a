/*
 * Fault for a request whose SOAP version differs from the one the endpoint accepts.
 */
package org.mule.extension.soap.api.exception;

import static java.lang.String.format;
import static org.mule.extension.soap.api.exception.SoapRequestValidatorErrors.VERSION_MISMATCH;

public class VersionMismatchFaultException extends SoapFaultException {

  public VersionMismatchFaultException(String expected, String received) {
    // The message puts received before expected: expected 1.1 and received 1.2 give "A SOAP 1.2
    // message is not valid when sent to a SOAP 1.1 only endpoint."
    super(format("A SOAP %s message is not valid when sent to a SOAP %s only endpoint.", received, expected), VERSION_MISMATCH);
  }

}
