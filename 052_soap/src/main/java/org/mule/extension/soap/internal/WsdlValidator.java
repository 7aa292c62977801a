package org.mule.extension.soap.internal;

import java.io.InputStream;

/**
 * Validates a SOAP request against the loaded WSDL; a failed check throws the matching fault.
 */
public interface WsdlValidator {

  void validate(InputStream request, String soapAction, String mimeType);
}
