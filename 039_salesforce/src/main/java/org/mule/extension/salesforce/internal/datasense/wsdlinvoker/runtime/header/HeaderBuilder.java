/*
 * Contract for code that fills a SOAP header for a given service, signalling failure with
 * SoapHeaderException.
 */
package org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.header;

import javax.xml.soap.SOAPHeader;

import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.exception.SoapHeaderException;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.ServiceDefinition;

public interface HeaderBuilder {

  void build(SOAPHeader header, ServiceDefinition serviceDefinition) throws SoapHeaderException;

}
