/*
 * Declares the error types the validate operation may raise. It returns a set holding the client
 * fault, server fault, version mismatch and unsupported media type values, which are the types the
 * fault exceptions carry.
 */
package org.mule.extension.soap.api.exception;

import static org.mule.extension.soap.api.exception.SoapRequestValidatorErrors.CLIENT_FAULT;
import static org.mule.extension.soap.api.exception.SoapRequestValidatorErrors.SERVER_FAULT;
import static org.mule.extension.soap.api.exception.SoapRequestValidatorErrors.UNSUPPORTED_MEDIA_TYPE;
import static org.mule.extension.soap.api.exception.SoapRequestValidatorErrors.VERSION_MISMATCH;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class SoapRequestValidatorErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // A new set is built on each call, so a caller that changes it does not affect later calls.
    Set<ErrorTypeDefinition> errors = new HashSet<>();
    errors.add(CLIENT_FAULT);
    errors.add(SERVER_FAULT);
    errors.add(VERSION_MISMATCH);
    errors.add(UNSUPPORTED_MEDIA_TYPE);
    return errors;
  }
}
