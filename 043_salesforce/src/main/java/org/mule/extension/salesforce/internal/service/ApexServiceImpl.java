/*
 * Sends Apex calls through the Apex SOAP or Apex REST client that the inherited
 * executeOverApexSoapClient and executeOverApexRestClient helpers supply. A REST call first has
 * the shape of its request map checked. The map is then split into a body (one map or a list of
 * maps), headers with cookies, and query parameters, and the single-map or list-body client call
 * is chosen. A WSDL download creates a temporary directory, empties it, and fetches one WSDL per
 * Apex class name into it. Each fetch uses the SOAP client's session id and base path, and the
 * result lists file URLs only for the downloads that succeeded.
 */
package org.mule.extension.salesforce.internal.service;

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
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.apex.util.ApexWSDLDownloaderService;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for APEX integration with rest and soap Apex
 */
public class ApexServiceImpl extends ForceWSCService implements ApexService {

  private static final Logger logger = LoggerFactory.getLogger(ApexServiceImpl.class);

  /**
   * These are the keys read from the REST request map, and WSDL_TEMP_DIR is the relative directory
   * passed to SalesforceUtils.createTempDir.
   */
  private static final String QUERY_PARAMS = "queryParams";
  private static final String WSDL_TEMP_DIR = "salesforce/apex/wsdl";
  private static final String HEADERS = "headers";
  private static final String COOKIES = "cookies";


  public ApexServiceImpl(ForceWSCConnection connection) {
    super(connection);
  }

  @Override
  public InputStream invokeSoapMethod(String className, String methodName, InputStream body,
                                      Map<String, Object> apexHeaders, ReadTimeoutParams readTimeout) {
    // Class and method reach the SOAP client as one joined string, e.g. className "MyClass" and
    // methodName "run" give "MyClass||run".
    return executeOverApexSoapClient((apexClient) -> apexClient
        .invokeSoapMethod(className + "||" + methodName, body, apexHeaders, readTimeout));
  }

  @Override
  public Map<String, Object> invokeRestMethod(ApexClassType apexClass, Map<String, Object> request, ReadTimeoutParams readTimeout,
                                              boolean sendNulls) {
    // This runs before the client callback, so a wrongly typed body, cookies, headers or
    // queryParams entry throws IllegalArgumentException before any client call.
    checkRequestPreconditions(request);
    return executeOverApexRestClient((apexClient) -> {
      Map<String, Object> bodyMap = null;
      List<Map<String, Object>> listMap = null;
      // A List body is passed on unchanged and any other request goes through
      // extractRestRequestBody. With a null request both stay null, so the list-body call is made
      // with a null list.
      if (request != null && request.get("body") instanceof List) {
        listMap = (List) request.get("body");
      } else if (request != null) {
        bodyMap = extractRestRequestBody(request);
      }
      ApexRequestHeaders requestHeaders = extractRestRequestHeaders(request);
      Map<String, String> queryParameters = extractRestQueryParams(request);
      // Any non-null request whose body is not a List reaches this single-map call, because
      // extractRestRequestBody then yields a map.
      if (bodyMap != null) {
        return apexClient.invokeRestMethod(getConnection(), apexClass, bodyMap, requestHeaders, queryParameters, readTimeout,
            sendNulls);
      }
      return apexClient.invokeRestMethodForListBody(getConnection(), apexClass, listMap, requestHeaders, queryParameters,
          readTimeout, sendNulls);
    });
  }

  /**
   * Returns null when the key is absent, so no query parameters are sent.
   */
  private Map<String, String> extractRestQueryParams(Map<String, Object> request) {
    return MapUtils.getObject(request, QUERY_PARAMS) != null ? MapUtils.getMap(request, QUERY_PARAMS) : null;
  }

  /**
   * Headers and cookies are read independently, and an absent key leaves that field null on the
   * returned ApexRequestHeaders.
   */
  private ApexRequestHeaders extractRestRequestHeaders(Map<String, Object> request) {
    Map<String, String> headers = MapUtils.getObject(request, HEADERS) != null ? MapUtils.getMap(request, HEADERS) : null;
    Map<String, String> cookies = MapUtils.getObject(request, COOKIES) != null ? MapUtils.getMap(request, COOKIES) : null;
    ApexRequestHeaders apexRequestHeaders = new ApexRequestHeaders();
    apexRequestHeaders.setCookies(cookies);
    apexRequestHeaders.setHeaders(headers);
    return apexRequestHeaders;
  }

  /**
   * Without a "body" key the whole request map is copied and sent as the body, including any
   * headers, cookies or queryParams entries. For example {"name":"x","headers":{...}} becomes a
   * body holding both keys.
   */
  private Map<String, Object> extractRestRequestBody(Map<String, Object> request) {
    if (MapUtils.getObject(request, "body") != null) {
      return MapUtils.getMap(request, "body");
    }
    return new HashMap(request);
  }

  /**
   * A null request passes, and each of body, cookies, headers and queryParams is type-checked only
   * when present.
   */
  private void checkRequestPreconditions(Map<String, Object> request) {
    if (request == null) {
      return;
    }
    if (request.get("body") != null) {
      Object body = request.get("body");
      // For a List body only the first element is inspected; later elements are not checked. An
      // empty list is accepted.
      if (!(body instanceof Map)
          && (!(body instanceof List) || !((List) body).isEmpty() && !(((List) body).get(0) instanceof Map))) {
        throw new IllegalArgumentException("\"body\" "
            + "if provided has to be a Map<String, Object>."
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
    Object queryParams = request.get(QUERY_PARAMS);
    if (queryParams != null && !(queryParams instanceof Map)) {
      throw new IllegalArgumentException("\"queryParams\" if provided has to be a Map<String, Object>.");
    }
  }

  @Override
  public List<URL> downloadWSDLFiles(List<String> apexClassNames, ReadTimeoutParams readTimeout) {
    // A null or empty list returns an empty list without creating or cleaning the directory.
    if (CollectionUtils.isEmpty(apexClassNames)) {
      return Collections.emptyList();
    }
    URI tempDirURI = null;
    try {
      tempDirURI = SalesforceUtils.createTempDir(WSDL_TEMP_DIR);
    } catch (IOException e) {
      logger.error("Unable to create temp dir", e);
    }
    // A failure to create the directory is only logged and ends in an empty result, not an
    // exception.
    if (tempDirURI == null) {
      return Collections.emptyList();
    }
    String absolutePath = new File(tempDirURI).getAbsolutePath();
    // Emptying the directory removes files left by earlier calls so it holds only this call's
    // downloads, and a cleaning failure is only logged.
    cleanTempDir(absolutePath);
    return saveWSDLFilesToDisk(apexClassNames, tempDirURI);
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

  private List<URL> saveWSDLFilesToDisk(List<String> wsdlClassNames, URI tempDirURI) {

    return executeOverApexSoapClient(apexClient -> {
      List<URL> urls = new ArrayList<>();
      File tempDirFile = new File(tempDirURI);
      String tempDirAbsolutePath = tempDirFile.getAbsolutePath();
      // The session id and base path are read once and reused for every class in the loop.
      String sessionId = apexClient.getSessionId();
      String serviceEndpoint = apexClient.getBasePath();

      ApexWSDLDownloaderService apexWSDLDownloaderService = new ApexWSDLDownloaderService(getConnection());
      // Each class is fetched on its own, and a failure is logged and skipped. The returned URLs
      // therefore keep input order but can be fewer than the names given.
      for (String apexClassName : wsdlClassNames) {
        try {
          urls.add(apexWSDLDownloaderService
              .downloadWSDLForApexClass(serviceEndpoint, apexClassName, sessionId, tempDirAbsolutePath).toURL());
        } catch (Exception e) {
          logger.error("Unable to download and save: {}", apexClassName, e);
        }
      }
      return urls;
    });
  }

}
