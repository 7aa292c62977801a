/*
 * Declares the calls for invoking Apex classes: a SOAP method whose request and response are raw
 * streams, a REST method that takes and returns maps, and a download of WSDL files from a list of
 * URL strings.
 */
package org.mule.extension.salesforce.internal.service;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.dto.apex.ApexSoapClassDescriptorDTO;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public interface ApexAPIService {

  InputStream invokeSoapMethod(ApexSoapClassDescriptorDTO soapClassDescriptor, InputStream requestBody)
      throws UnableToSendRequestException;

  List<URL> downloadWSDLFiles(List<String> wsdlUrl);

  Map<String, Object> invokeRestMethod(ApexClassType apexClassType, Map<String, Object> body)
      throws UnableToSendRequestException;
}
