package org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.header;

import javax.xml.soap.SOAPHeader;

import org.mule.extension.salesforce.internal.error.exception.metadata.wsdlinvoker.SoapHeaderException;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.ServiceDefinition;

/**
 * Adds the headers of a SOAP call to its envelope.
 */
public interface HeaderBuilder {

  void build(SOAPHeader header, ServiceDefinition serviceDefinition) throws SoapHeaderException;
}
