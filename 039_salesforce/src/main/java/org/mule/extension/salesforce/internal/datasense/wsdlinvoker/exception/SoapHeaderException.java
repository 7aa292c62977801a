/*
 * Checked exception for failures while a SOAP header is built, as declared by HeaderBuilder.build;
 * it carries an optional message and cause.
 */
package org.mule.extension.salesforce.internal.datasense.wsdlinvoker.exception;

public class SoapHeaderException extends Exception {

  private static final long serialVersionUID = 7322894771315550250L;

  public SoapHeaderException() {}

  public SoapHeaderException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public SoapHeaderException(final String message) {
    super(message);
  }

  public SoapHeaderException(final Throwable cause) {
    super(cause);
  }

}
