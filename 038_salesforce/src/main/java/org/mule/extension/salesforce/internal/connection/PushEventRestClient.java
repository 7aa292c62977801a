/*
 * Publishes a batch of generic streaming events to a named streaming channel over the REST data
 * API and parses the result for each event. pushGenericEvents serializes the events with Jackson
 * inside a pushEvents wrapper object. It posts them with a bearer session token through a new
 * HttpClientService and reads the JSON array reply into PushEventResult objects. The base path,
 * session id and API version are fixed at construction, so a client built before a session changes
 * keeps sending the old token.
 */
package org.mule.extension.salesforce.internal.connection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpPost;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushEventRestClient {

  private static final Logger logger = LoggerFactory.getLogger(PushEventRestClient.class);
  private static final String SLASH = "/";
  private static final String PUSH = "push";
  private static final String CHARSET = "charset";
  private static final String BEARER = "Bearer ";
  private static final String APPLICATION_JSON = "application/json";

  private final ProxySettingsParams proxyParams;
  private final Integer connectionTimeout;
  private final Integer readTimeout;
  private final String apiVersion;
  private String sessionId;
  private String basePath;

  public PushEventRestClient(Integer connectionTimeout, Integer readTimeout,
                             ProxySettingsParams proxyParams,
                             String serviceBasePath,
                             String sessionId,
                             String apiVersion) {
    this.proxyParams = proxyParams;
    this.connectionTimeout = connectionTimeout;
    this.readTimeout = readTimeout;
    this.apiVersion = apiVersion;

    basePath = serviceBasePath;
    this.sessionId = sessionId;
  }

  public List<PushEventResult> pushGenericEvents(List<GenericStreamingEvent> events, String channelName)
      throws InvalidRequestDataException, UnableToSendRequestException, IOException {
    String payload;

    try {
      ObjectMapper objectMapper = new ObjectMapper();
      // The list is serialized as a JSON array and wrapped by hand, giving an object whose single
      // pushEvents key holds that array.
      StringBuilder fullJsonString = new StringBuilder("{ \"pushEvents\": ");
      String jsonString = objectMapper.writeValueAsString(events);
      fullJsonString.append(jsonString).append("}");
      payload = fullJsonString.toString();
    } catch (IOException e) {
      throw new InvalidRequestDataException(ExceptionMessages.resolveExceptionMessage(InvalidRequestDataException.class
          .getName()), e);
    }

    // For base path B, version V and channel C this yields
    // B/services/data/vV/sobjects/StreamingChannel/C/push; channelName is inserted exactly as
    // given.
    String serviceUrl = basePath + "/services/data/v" + apiVersion + "/sobjects/StreamingChannel" + SLASH + channelName + SLASH
        + PUSH;
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", APPLICATION_JSON);
    headers.put(CHARSET, "UTF-8");
    headers.put("Accept", APPLICATION_JSON);
    headers.put("Authorization", BEARER + sessionId);

    logger.debug(String.format("Sending Push Generic Events request to %s. Request payload is %s", serviceUrl, payload));
    // A new service, and so a new HttpClient, is created on every call, so connections are not
    // reused from one push to the next.
    HttpClientService httpClientService = new HttpClientService(proxyParams, connectionTimeout, readTimeout);
    String result;
    try {
      // send throws IOException on any non-2xx status, with the body in its message; that and
      // network errors are wrapped in UnableToSendRequestException.
      InputStream resultAsStream = httpClientService.send(new HttpPost(serviceUrl), serviceUrl, payload, headers, null);
      result = IOUtils.toString(resultAsStream, "UTF-8");
    } catch (IOException ex) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class
          .getName()),
                                             ex);
    }
    logger.debug("Received the following result:" + result);

    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.readValue(result, objectMapper.getTypeFactory()
          .constructCollectionType(List.class, PushEventResult.class));
    } catch (UnrecognizedPropertyException e) {
      logger.debug("Unrecognized property in JSON.", e);
      objectMapper = new ObjectMapper();
      objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
      try {
        return objectMapper.readValue(result, objectMapper.getTypeFactory()
            .constructCollectionType(List.class, PushEventResult.class));
      } catch (IOException e1) {
        throw new IOException("Unable to deserialize objects from JSON.", e1);
      }
    } catch (IOException e) {
      throw new IOException("Unable to deserialize objects from JSON.", e);
    }
  }
}
