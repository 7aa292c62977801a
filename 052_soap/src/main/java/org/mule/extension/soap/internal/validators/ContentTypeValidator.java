/*
 * Checks a request content type against the one its SOAP version expects: text/xml for 1.1 and
 * application/soap+xml for any other version, with multipart types always passing.
 */
package org.mule.extension.soap.internal.validators;

import org.mule.extension.soap.api.exception.UnsupportedMediaTypeException;
import org.mule.wsdl.parser.model.version.SoapVersion;

public class ContentTypeValidator {

  private static final String TEXT_XML = "text/xml";
  private static final String APPLICATION_SOAP_XML = "application/soap+xml";
  private static final String MULTIPART_RELATED = "multipart/";

  private final String expectedContentType;
  private final boolean validationEnabled;

  public ContentTypeValidator(boolean validationEnabled, SoapVersion soapVersion) {
    this.validationEnabled = validationEnabled;
    if (SoapVersion.SOAP11.equals(soapVersion)) {
      expectedContentType = TEXT_XML;
    } else {
      expectedContentType = APPLICATION_SOAP_XML;
    }
  }

  // Multipart content types are accepted regardless of the SOAP version
  public void validate(String contentType) {
    // Substring checks let parameters through, e.g. "text/xml; charset=UTF-8" contains "text/xml";
    // with validation disabled, nothing is checked.
    if (validationEnabled
        && !contentType.contains(expectedContentType)
        && !contentType.contains(MULTIPART_RELATED)) {
      throw new UnsupportedMediaTypeException(expectedContentType, contentType);
    }
  }

}
