/*
 * Runs Apex calls over the connection's ApexClient. It calls SOAP methods by a combined class and
 * method name, calls REST methods from a loosely typed request map, and downloads WSDLs into a
 * temporary directory. The REST path first validates the map, then splits it into body, headers,
 * cookies and query parameters before choosing the single-map or the list-body client call. Every
 * client lookup goes through getApexClient, which reads the client from the current connection.
 */
package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.DefaultConnectorService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.mule.extension.salesforce.api.core.ApexRequestHeaders;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.apex.util.ApexWSDLDownloaderService;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApexServiceImpl extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection> implements ApexService {

  private static final Logger logger = LoggerFactory.getLogger(ApexServiceImpl.class);
  /**
   * Relative name handed to SalesforceUtils.createTempDir; the resulting directory is emptied on
   * each download run.
   */
  private static final String WSDL_TEMP_DIR = "salesforce/apex/wsdl";

  public ApexServiceImpl(SalesforceConfiguration config, SOAPConnection connection) {
    super(config, connection);
  }

  @Override
  public InputStream invokeSoapMethod(String className, String methodName, InputStream arguments)
      throws SoapCallException {
    // The client takes class and method as one key joined by "||"; for example, class Acct and
    // method run give "Acct||run".
    String soapMethodName = className + "||" + methodName;
    return getApexClient().invokeSoapMethod(soapMethodName, arguments);
  }

  @Override
  public Map<String, Object> invokeRestMethod(ApexClassType apexClass, Map<String, Object> request) throws IOException {
    // Validation runs before any extraction, so a wrongly typed body, cookies, headers or
    // queryParams entry fails with IllegalArgumentException before any request is built.
    checkRequestPreconditions(request);

    Map<String, Object> restRequest = null;
    List<Map<String, Object>> listMap = null;

    // A List body goes to the list-body call. Otherwise the body map, or a copy of the whole
    // request when it has no body, goes to the single-map call. With a null request neither is
    // set, so the list-body call receives a null list.
    if (request != null && (request.get("body") instanceof List)) {
      listMap = (List<Map<String, Object>>) request.get("body");
    } else if (request != null) {
      restRequest = extractRestRequestBody(request);
    }
    ApexRequestHeaders requestHeaders = extractRestRequestHeaders(request);
    Map<String, String> queryParameters = extractRestQueryParams(request);

    if (restRequest != null) {
      // Only the first of the class's method names is used.
      return getApexClient().invokeRestMethod((String) apexClass.getMethodNames().get(0), apexClass,
                                              restRequest, requestHeaders, queryParameters);
    } else {
      return getApexClient().invokeRestMethodForListBody((String) apexClass.getMethodNames().get(0), apexClass,
                                                         listMap, requestHeaders, queryParameters);
    }
  }

  private Map<String, String> extractRestQueryParams(Map<String, Object> request) {
    return MapUtils.getObject(request, "queryParams") != null ? MapUtils.getMap(request, "queryParams") : null;
  }

  private ApexRequestHeaders extractRestRequestHeaders(Map<String, Object> request) {

    // Headers and cookies each stay null when absent, since MapUtils returns null for a missing
    // key or a null map. The holder object is always returned.
    Map<String, String> headers = MapUtils.getObject(request, "headers") != null ? MapUtils.getMap(request, "headers") : null;
    Map<String, String> cookies = MapUtils.getObject(request, "cookies") != null ? MapUtils.getMap(request, "cookies") : null;

    ApexRequestHeaders apexRequestHeaders = new ApexRequestHeaders();
    apexRequestHeaders.setCookies(cookies);
    apexRequestHeaders.setHeaders(headers);

    return apexRequestHeaders;
  }

  /**
   * Without a "body" entry, the whole request map becomes the body through a shallow copy. For
   * example, {name=x, headers={...}} yields a body that holds both keys.
   */
  private Map<String, Object> extractRestRequestBody(Map<String, Object> request) {
    if (MapUtils.getObject(request, "body") != null) {
      return MapUtils.getMap(request, "body");
    }

    HashMap<String, Object> bodyMap = new HashMap<>();
    bodyMap.putAll(request);
    return bodyMap;
  }

  private void checkRequestPreconditions(Map<String, Object> request) {
    if (request != null) {

      if (request.get("body") != null) {
        Object body = request.get("body");
        // A body passes if it is a Map, an empty List, or a List whose first element is a Map.
        // Only the first element is checked, so [{a=1}, "x"] passes.
        if (!(body instanceof Map) && !((body instanceof List) && (((List) body).isEmpty()
            || ((List) body).get(0) instanceof Map))) {
          throw new IllegalArgumentException("\"body\" if provided has to be a Map<String, Object>."
              + "orA list of map instances");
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
    // Null or empty input returns an empty list without touching the file system.
    if (CollectionUtils.isEmpty(apexClassNames)) {
      return Collections.emptyList();
    }

    URI tempDirURI = null;
    try {
      tempDirURI = SalesforceUtils.createTempDir(WSDL_TEMP_DIR);
    } catch (IOException e) {
      logger.error("Unable to create temp dir", e);
    }
    // A temp-dir failure is only logged and yields an empty list rather than an exception.
    if (tempDirURI == null) {
      return Collections.emptyList();
    }

    String absolutePath = new File(tempDirURI).getAbsolutePath();
    // Emptying the directory first removes WSDLs left by an earlier run, so it holds only this
    // call's downloads.
    cleanTempDir(absolutePath);

    return downloadWsdlFiles(apexClassNames, tempDirURI);
  }

  private void cleanTempDir(String tempDir) {
    if (tempDir != null) {
      try {
        FileUtils.cleanDirectory(new File(tempDir));
      } catch (IOException e) {
        logger.error("Unable to clean temporary directory", e);
      }
    }
  }

  private List<URL> downloadWsdlFiles(List<String> wsdlClassNames, URI tempDirURI) {
    List<URL> urls = new ArrayList<>();

    File tempDirFile = new File(tempDirURI);

    String tempDirAbsolutePath = tempDirFile.getAbsolutePath();
    String sessionId = getApexClient().getSessionId();
    String serviceEndpoint = getApexClient().getBasePath();
    ApexWSDLDownloaderService apexWSDLDownloaderService = new ApexWSDLDownloaderService();

    // Each class is downloaded on its own; a failure is logged and skipped. The returned list can
    // therefore be shorter than the input, and its positions need not match the input names.
    for (String apexClassName : wsdlClassNames) {
      try {
        urls.add(apexWSDLDownloaderService
            .downloadWSDLForApexClass(serviceEndpoint, apexClassName, sessionId, tempDirAbsolutePath,
                                      getApexClient().getProxyParams(),
                                      getApexClient().getConnectionTimeout(), getApexClient().getReadTimeout())
            .toURL());
      } catch (Exception e) {
        logger.error("Unable to download and save: {}", apexClassName, e);
      }
    }

    return urls;
  }

  private ApexClient getApexClient() {
    return getConnection().getApexClient();
  }
}
