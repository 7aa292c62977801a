/*
 * Base for the validator's fault exceptions: each subclass fixes one SoapRequestValidatorErrors
 * value as the error type handed to ModuleException.
 */
package org.mule.extension.soap.api.exception;

import org.mule.runtime.extension.api.exception.ModuleException;

public abstract class SoapFaultException extends ModuleException {
  public SoapFaultException(String message, SoapRequestValidatorErrors errorTypeDefinition) {
    super(message, errorTypeDefinition);
  }
}
