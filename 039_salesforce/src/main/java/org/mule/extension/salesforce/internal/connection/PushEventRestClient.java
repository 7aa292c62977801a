/*
 * Posts generic streaming events to a named streaming channel over REST and returns the per-event
 * results. pushGenericEvents serializes the events into a JSON wrapper object, builds the channel
 * push URL from the base path and API version, and sends it with a bearer session header through a
 * fresh HttpClientService. The JSON reply is read as a list of PushEventResult, first with default
 * camelCase names and then, on an unknown property, with a PascalCase naming strategy. Session,
 * base path, version and connection settings are fixed at construction.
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

  /**
   * Sent as the bearer token on every call. A new session needs a new client instance.
   */
  private String sessionId;
  private String basePath;
  private final ProxySettingsParams proxyParams;
  private final Integer connectionTimeout;
  private final Integer readTimeout;
  private final String apiVersion;

  public PushEventRestClient(Integer connectionTimeout, Integer readTimeout, ProxySettingsParams proxyParams,
                             String serviceBasePath, String sessionId, String apiVersion) {

    this.proxyParams = proxyParams;
    this.connectionTimeout = connectionTimeout;
    this.readTimeout = readTimeout;
    this.apiVersion = apiVersion;
    this.basePath = serviceBasePath;
    this.sessionId = sessionId;
  }

  /**
   * Serialization problems surface as InvalidRequestDataException, transport or non-2xx failures
   * as UnableToSendRequestException, and unreadable replies as a plain IOException.
   */
  public List<PushEventResult> pushGenericEvents(List<GenericStreamingEvent> events, String channelName)
      throws InvalidRequestDataException, UnableToSendRequestException, IOException {


    String payload;
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      // Wraps the serialized array, so two events become {"pushEvents": [e1,e2]}.
      StringBuilder fullJsonString = new StringBuilder("{ \"pushEvents\": ");
      String jsonString = objectMapper.writeValueAsString(events);
      fullJsonString.append(jsonString).append("}");
      payload = fullJsonString.toString();
    } catch (IOException e) {
      throw new InvalidRequestDataException(ExceptionMessages.resolveExceptionMessage(InvalidRequestDataException.class
          .getName()), e);
    }
    // With basePath B, apiVersion N and channel C this gives
    // B/services/data/vN/sobjects/StreamingChannel/C/push. The channel name is inserted without
    // encoding.
    String serviceUrl = new StringBuilder().append(basePath)
        .append("/services/data/v").append(apiVersion)
        .append("/sobjects/StreamingChannel")
        .append(SLASH).append(channelName).append(SLASH)
        .append(PUSH).toString();
    final Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", APPLICATION_JSON);
    headers.put(CHARSET, "UTF-8");
    headers.put("Accept", APPLICATION_JSON);
    headers.put("Authorization", BEARER + sessionId);

    // The full payload is logged at debug level.
    logger.debug(String.format("Sending Push Generic Events request to %s. Request payload is %s", serviceUrl, payload));
    HttpClientService httpClientService = new HttpClientService(proxyParams, connectionTimeout, readTimeout);
    String result;
    try {
      // No cookies are sent. A non-2xx status arrives here as an IOException from send and is
      // wrapped below.
      InputStream resultAsStream = httpClientService.send(new HttpPost(serviceUrl), serviceUrl, payload, headers, null);
      result = IOUtils.toString(resultAsStream, "UTF-8");
    } catch (IOException ex) {
      throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class
          .getName()), ex);
    }
    logger.debug("Received the following result:" + result);

    // Default Jackson settings fail on unknown properties, which is what triggers the PascalCase
    // retry below.
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.readValue(result, objectMapper.getTypeFactory()
          .constructCollectionType(List.class, PushEventResult.class));
    } catch (UnrecognizedPropertyException e) {
      //Try PascalCase
      logger.debug("Unrecognized property in JSON.", e);
      objectMapper = new ObjectMapper();
      // Maps the Java property fanoutCount to the JSON name FanoutCount, so a reply such as
      // [{"FanoutCount":2}] now binds.
      objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
      try {
        return objectMapper.readValue(result, objectMapper.getTypeFactory()
            .constructCollectionType(List.class, PushEventResult.class));
      } catch (IOException e1) {
        throw new IOException("Unable to deserialize objects from JSON.", e1);
      }
    } catch (IOException e) {
      // Other parse failures of the first attempt are rethrown without a retry.
      throw new IOException("Unable to deserialize objects from JSON.", e);
    }
  }
}
