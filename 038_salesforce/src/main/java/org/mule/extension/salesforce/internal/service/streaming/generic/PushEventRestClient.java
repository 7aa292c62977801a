/*
 * Sends generic streaming events to a StreamingChannel over the Salesforce REST API and parses the
 * per-event results. pushGenericEvents serializes the events into a JSON body under a pushEvents
 * key, posts it with bearer authentication to the channel's push URL built from basePath and
 * apiVersion, and reads the response as a list of PushEventResult. setSessionId must be called
 * before pushing, because the Authorization header is built from the stored id and carries the
 * text null until it is set.
 */
package org.mule.extension.salesforce.internal.service.streaming.generic;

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
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushEventRestClient {

  private static final Logger logger = LoggerFactory.getLogger(PushEventRestClient.class);

  /**
   * The only value supplied after construction, through setSessionId; it is read again on each
   * push.
   */
  private String sessionId;
  private String basePath;

  /**
   * These settings are not used here directly; each push hands them to a new HttpClientService.
   */
  private final String proxyHost;
  private final Integer proxyPort;
  private final String proxyUsername;
  private final String proxyPassword;
  private final Integer connectionTimeout;
  private final Integer readTimeout;
  private final String apiVersion;


  public PushEventRestClient(final String proxyHost, final Integer proxyPort,
                             final String proxyUsername, final String proxyPassword,
                             final Integer connectionTimeout, final Integer readTimeout, final String apiVersion,
                             final String basePath) {

    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;
    this.connectionTimeout = connectionTimeout;
    this.readTimeout = readTimeout;
    this.apiVersion = apiVersion;
    this.basePath = basePath;
  }

  public String getRestBasePath() {
    // apiVersion follows a literal v, so it is passed without a v prefix; a channel named ch is
    // pushed to this path plus /ch/push.
    return this.basePath + "/services/data/v" + this.apiVersion + "/sobjects/StreamingChannel";
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public List<PushEventResult> pushGenericEvents(List<GenericStreamingEvent> events, String channelName)
      throws SalesforceException {

    final String payload = getEventsAsJson(events);
    final String serviceUrl = getPushServiceUrl(channelName);
    final Map<String, String> headers = getHeaders();
    logger.debug("Sending Push Generic Events request to " + serviceUrl);
    logger.debug("Request payload is: " + payload);

    // A new HttpClientService is built on every push, so no HTTP client is kept between calls.
    HttpClientService httpClientService = new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword,
                                                                connectionTimeout, readTimeout);

    String result;
    try {
      String uri = getPushServiceUrl(channelName);
      InputStream resultAsStream = httpClientService.send(new HttpPost(uri), uri, payload, headers, null);
      // The response body is read fully as UTF-8 text; any I/O failure while sending or reading
      // becomes SalesforceException.
      result = IOUtils.toString(resultAsStream, "UTF-8");
    } catch (IOException e) {
      throw new SalesforceException(e);
    }

    logger.debug("Received the following result:");
    logger.debug(result);

    return jsonToPushResult(result);
  }

  private String getEventsAsJson(List<GenericStreamingEvent> events) throws SalesforceException {

    ObjectMapper objectMapper = new ObjectMapper();
    // The serialized list is wrapped as {"pushEvents": [...]}; an empty list gives {"pushEvents":
    // []} and a null list gives {"pushEvents": null}.
    StringBuilder fullJsonString = new StringBuilder("{ \"pushEvents\": ");

    try {
      String jsonString = objectMapper.writeValueAsString(events);
      fullJsonString.append(jsonString).append("}");
      return fullJsonString.toString();
    } catch (IOException e) {
      logger.debug("Unable to serialize objects as JSON.", e);
      throw new SalesforceException("Unable to serialize objects as JSON.", e);
    }
  }

  private List<PushEventResult> jsonToPushResult(String resultJson) throws SalesforceException {

    ObjectMapper objectMapper = new ObjectMapper();
    try {
      // The response must be a JSON array, each element bound to one PushEventResult using default
      // property names.
      return objectMapper.readValue(resultJson,
                                    objectMapper.getTypeFactory().constructCollectionType(List.class, PushEventResult.class));
    } catch (UnrecognizedPropertyException e) {
      logger.debug("Unrecognized property in JSON.", e);
      // Retry assuming PascalCase property names in the response
      objectMapper = new ObjectMapper();
      // With UPPER_CAMEL_CASE a property fooBar is read from the key FooBar; a failure on this
      // attempt is final.
      objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.UPPER_CAMEL_CASE);
      try {
        return objectMapper.readValue(resultJson,
                                      objectMapper.getTypeFactory().constructCollectionType(List.class, PushEventResult.class));
      } catch (IOException e1) {
        logger.debug("Unable to deserialize objects from JSON.", e1);
        throw new SalesforceException("Unable to deserialize objects from JSON.", e1);
      }
    } catch (IOException e) {
      logger.debug("Unable to deserialize objects from JSON.", e);
      throw new SalesforceException("Unable to deserialize objects from JSON.", e);
    }
  }

  private String getPushServiceUrl(String channelName) {
    return getRestBasePath() + "/" + channelName + "/push";
  }

  private Map<String, String> getHeaders() {
    // A fresh map is built on each call; the Authorization value is Bearer followed by the current
    // session id.
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("charset", "UTF-8");
    headers.put("Accept", "application/json");
    headers.put("Authorization", "Bearer " + getSessionId());

    return headers;
  }
}
