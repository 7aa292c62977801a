/*
 * Implements the Apex calls by delegating to one ApexClient. SOAP calls pass straight through.
 * REST calls first validate a generic request map, then split it into a body, a header holder with
 * cookies, and query parameters. WSDL downloads write files into a shared temporary directory,
 * using the session id, endpoint, proxy settings and timeouts that the client supplies. Failures
 * from the client surface as the unchecked UnableToSendRequestException, while failures for
 * individual WSDL downloads are only logged.
 */
package org.mule.extension.salesforce.internal.service.apex;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.mule.extension.salesforce.api.core.ApexRequestHeaders;
import org.mule.extension.salesforce.internal.service.ApexAPIService;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.apex.util.ApexWSDLDownloaderService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.wsdl.runtime.SoapCallException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultApexAPIService implements ApexAPIService {

  private static final Logger logger = LoggerFactory.getLogger(DefaultApexAPIService.class);

  /**
   * Relative name handed to SalesforceUtils.createTempDir; every download call reuses and empties
   * this same directory.
   */
  private static final String WSDL_TEMP_DIR = "salesforce/apex/wsdl";
  private ApexClient apexClient;

  public DefaultApexAPIService(ApexClient apexClient) {
    this.apexClient = apexClient;
  }

  @Override
  public XMLStreamReader invokeSoapMethod(String soapMethodName, XMLStreamReader input) {
    try {
      return apexClient.invokeSoapMethod(soapMethodName, input);
    } catch (SoapCallException | SalesforceException e) {
      // Both client exception types are wrapped in one unchecked exception, so callers see a
      // single failure type.
      throw new UnableToSendRequestException("Something went wrong while retrieving results from salesforce.", e);
    }
  }

  @Override
  public Map<String, Object> invokeRestMethod(ApexClassType apexClass, Map<String, Object> request) {
    // Validation runs first so that a non-Map value raises IllegalArgumentException; otherwise
    // MapUtils.getMap would silently turn it into null.
    checkRequestPreconditions(request);
    Map<String, Object> body = extractRestRequestBody(request);
    ApexRequestHeaders requestHeaders = extractRestRequestHeaders(request);
    Map<String, String> queryParameters = extractRestQueryParams(request);

    try {
      // Only the first method name is used, so the class type must list at least one.
      String methodName = apexClass.getMethodNames().get(0);
      return apexClient.invokeRestMethod(methodName, apexClass, body, requestHeaders, queryParameters);
    } catch (SalesforceException e) {
      throw new UnableToSendRequestException("Unable to send request to salesforce.", e);
    }
  }

  private Map<String, String> extractRestQueryParams(Map<String, Object> request) {
    // A missing key, a null value or a null request map all yield null here.
    return MapUtils.getObject(request, "queryParams") != null
           ? MapUtils.getMap(request, "queryParams")
           : null;
  }

  private ApexRequestHeaders extractRestRequestHeaders(Map<String, Object> request) {
    Map<String, String> headers = MapUtils.getObject(request, "headers") != null
                                  ? MapUtils.getMap(request, "headers")
                                  : null;
    Map<String, String> cookies = MapUtils.getObject(request, "cookies") != null
                                  ? MapUtils.getMap(request, "cookies")
                                  : null;
    // A holder is always returned, even when both headers and cookies are null, so the client
    // never gets a null headers object.
    ApexRequestHeaders apexRequestHeaders = new ApexRequestHeaders();
    apexRequestHeaders.setCookies(cookies);
    apexRequestHeaders.setHeaders(headers);
    return apexRequestHeaders;
  }

  private Map<String, Object> extractRestRequestBody(Map<String, Object> request) {
    return MapUtils.getObject(request, "body") != null
           ? MapUtils.getMap(request, "body")
           : null;
  }

  /**
   * Each of the four keys is optional, but when present and non-null its value must be a Map; for
   * example {"headers": "x"} fails here. A null request passes without any check.
   */
  private void checkRequestPreconditions(Map<String, Object> request) {
    if (request != null) {
      if (request.get("body") != null) {
        Object body = request.get("body");
        if (!(body instanceof Map)) {
          throw new IllegalArgumentException("\"body\" if provided has to be a Map<String, Object>.");
        }
      }
      Object cookies = request.get("cookies");
      if (cookies != null && !(cookies instanceof Map)) {
        throw new IllegalArgumentException("\"cookies\" if provided has to be a Map<String, Object>.");
      }
      Object headers = request.get("headers");
      if (headers != null && !(headers instanceof Map)) {
        throw new IllegalArgumentException("\"headers\" if provided has to be a Map<String, Object>.");
      }
      Object queryParams = request.get("queryParams");
      if (queryParams != null && !(queryParams instanceof Map)) {
        throw new IllegalArgumentException("\"queryParams\" if provided has to be a Map<String, Object>.");
      }
    }
  }

  @Override
  public List<URL> downloadWSDLFiles(List<String> apexClassNames) {
    URI tempDirURI = null;
    try {
      tempDirURI = SalesforceUtils.createTempDir(WSDL_TEMP_DIR);
    } catch (IOException e) {
      throw new UnableToSendRequestException("Unable to create temp dir", e);
    }
    // The URI is turned back into a path so that leftover files from earlier downloads can be
    // removed before new ones are written.
    String absolutePath = new File((tempDirURI)).getAbsolutePath();
    cleanTempDir(absolutePath);

    return downloadWsdlFiles(apexClassNames, tempDirURI);
  }

  private void cleanTempDir(String tempDir) {
    if (tempDir != null) {
      try {
        FileUtils.cleanDirectory(new File(tempDir));
      } catch (IOException e) {
        // A cleanup failure is only logged, and downloading still proceeds into the uncleaned
        // directory.
        logger.error("Unable to clean temporary directory", e);
      }
    }
  }

  private List<URL> downloadWsdlFiles(List<String> wsdlClassNames, URI tempDirURI) {
    List<URL> urls = new ArrayList<>();
    File tempDirFile = new File(tempDirURI);
    String tempDirAbsolutePath = tempDirFile.getAbsolutePath();
    // Session and endpoint are read once, so every class in this batch is fetched with the same
    // values.
    String sessionId = apexClient.getSessionId();
    String serviceEndpoint = apexClient.getBasePath();

    ApexWSDLDownloaderService apexWSDLDownloaderService = new ApexWSDLDownloaderService();
    for (String apexClassName : wsdlClassNames) {
      try {
        urls.add(apexWSDLDownloaderService.downloadWSDLForApexClass(serviceEndpoint, apexClassName, sessionId,
                                                                    tempDirAbsolutePath, apexClient.getProxyHost(),
                                                                    apexClient.getProxyPort(), apexClient.getProxyUsername(),
                                                                    apexClient.getProxyPassword(),
                                                                    apexClient.getConnectionTimeout(),
                                                                    apexClient.getReadTimeout()).toURL());
      } catch (Exception e) {
        // A failed class is logged and skipped, so the result can be shorter than the input: for
        // names A, B, C with B failing, two URLs come back and their positions no longer match the
        // names.
        logger.error("Unable to download and save: {}", apexClassName, e);
      }
    }
    return urls;
  }
}
