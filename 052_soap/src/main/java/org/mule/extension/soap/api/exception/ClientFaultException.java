/*
 * Signals a client-side SOAP fault, tagged with the CLIENT_FAULT error type.
 */
package org.mule.extension.soap.api.exception;

public class ClientFaultException extends SoapFaultException {

  public ClientFaultException(String message) {
    super(message, SoapRequestValidatorErrors.CLIENT_FAULT);
  }

}
