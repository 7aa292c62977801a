/*
 * Checked exception for failures while WSDL metadata keys are collected, for example a malformed
 * document URI wrapped by DefaultBindingHelper.
 */
package org.mule.extension.salesforce.internal.datasense.wsdlinvoker.exception;

public class WsdlDatasenseException extends Exception {

  private static final long serialVersionUID = -7957692743137541842L;

  public WsdlDatasenseException() {}

  public WsdlDatasenseException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public WsdlDatasenseException(final String message) {
    super(message);
  }

  public WsdlDatasenseException(final Throwable cause) {
    super(cause);
  }

}
