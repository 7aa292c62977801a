package org.mule.extension.soap.api.exception;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * The errors a validation can end in, one per kind of SOAP fault plus an unsupported media type.
 */
public enum SoapRequestValidatorErrors implements ErrorTypeDefinition<SoapRequestValidatorErrors> {
  CLIENT_FAULT, SERVER_FAULT, VERSION_MISMATCH, UNSUPPORTED_MEDIA_TYPE
}
