package org.mule.wsdl.parser.model.version;

/** Stand-in for the maker's WSDL model: the SOAP version of a binding, with its envelope namespace. */
public enum SoapVersion {

  SOAP11("http://schemas.xmlsoap.org/soap/envelope/"), SOAP12("http://www.w3.org/2003/05/soap-envelope");

  private final String envelopeNamespace;

  SoapVersion(String envelopeNamespace) {
    this.envelopeNamespace = envelopeNamespace;
  }

  public String getEnvelopeNamespace() {
    return envelopeNamespace;
  }
}
