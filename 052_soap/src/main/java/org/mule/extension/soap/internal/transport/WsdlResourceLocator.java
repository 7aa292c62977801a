package org.mule.extension.soap.internal.transport;

/**
 * Fetches the WSDL, or a document it imports, by its location.
 */
public interface WsdlResourceLocator {

  byte[] getWsdl(String location);
}
