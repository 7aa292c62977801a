/*
 * Raises a version mismatch fault when an Envelope element carries the namespace of the other SOAP
 * version.
 */
package org.mule.extension.soap.internal.validators;

import org.mule.extension.soap.api.exception.VersionMismatchFaultException;

public class EnvelopeValidator implements ElementValidator {

    private static final String ENVELOPE_11_URI = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENVELOPE_12_URI = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENVELOPE_LOCAL_NAME = "Envelope";

    private final Boolean isSoap11;
    private final String envelopeUri;

    public EnvelopeValidator(Boolean isSoap11) {
        this.isSoap11 = isSoap11;
        this.envelopeUri = isSoap11 ? ENVELOPE_11_URI : ENVELOPE_12_URI;
    }

    @Override
    public boolean validate(String uri, String localName, String qName) {
        // Only elements named Envelope are checked, so any other element, or an Envelope in the
        // expected namespace, returns true; the fault gets the expected version first, then the
        // other one.
        if (localName.equals(ENVELOPE_LOCAL_NAME) && !uri.equals(envelopeUri)) {
            throw new VersionMismatchFaultException(isSoap11 ? "1.1" : "1.2", isSoap11 ? "1.2" : "1.1");
        }
        return true;
    }
}
