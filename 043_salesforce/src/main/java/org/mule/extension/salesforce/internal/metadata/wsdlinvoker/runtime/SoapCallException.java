package org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime;

/**
 * A SOAP call failed: it could not be sent, or the service answered with a fault (the cause).
 */
public class SoapCallException extends Exception {

  public SoapCallException(String message, Throwable cause) {
    super(message, cause);
  }
}
