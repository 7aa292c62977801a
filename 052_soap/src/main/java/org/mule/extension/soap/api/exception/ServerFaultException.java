/*
 * Signals a server-side SOAP fault, tagged with the SERVER_FAULT error type.
 */
package org.mule.extension.soap.api.exception;

public class ServerFaultException extends SoapFaultException {
  public ServerFaultException(String message) {
    super(message, SoapRequestValidatorErrors.SERVER_FAULT);
  }
}
