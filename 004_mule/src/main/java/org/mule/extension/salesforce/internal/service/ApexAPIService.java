/*
 * Declares the Apex call contract: invoking a SOAP method with a streamed XML body, invoking a
 * REST method with a request map, and fetching WSDL files for named classes as URLs.
 */
package org.mule.extension.salesforce.internal.service;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public interface ApexAPIService {

  XMLStreamReader invokeSoapMethod(String soapMethodName, XMLStreamReader input) throws UnableToSendRequestException;

  List<URL> downloadWSDLFiles(List<String> wsdlClassNames);

  Map<String, Object> invokeRestMethod(ApexClassType apexClass, Map<String, Object> request) throws UnableToSendRequestException;

}
