/*
 * Sends a batch of generic streaming events to a StreamingChannel's REST push endpoint and parses
 * the reply into PushEventResult objects. Proxy, timeout, API version and base path are fixed at
 * construction. The session id is mutable and must be set through setSessionId before pushing,
 * since it becomes the bearer token. pushGenericEvents serializes the events, builds the URL and
 * headers, posts through a new HttpClientService, reads the body as UTF-8 and hands it to
 * jsonToPushResult. Serialization, transport and parse failures all surface as
 * SalesforceException.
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
import org.mule.extension.salesforce.internal.connection.HttpClientService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushEventRestClient {

  private static final Logger logger = LoggerFactory.getLogger(PushEventRestClient.class);

  /**
   * Null until setSessionId is called; getHeaders would then send the text "Bearer null".
   */
  private String sessionId;
  private String basePath;
  private final String proxyHost;
  private final Integer proxyPort;
  private final String proxyUsername;
  private final String proxyPassword;
  private final Integer connectionTimeout;
  private final Integer readTimeout;
  private final String apiVersion;

  public PushEventRestClient(final String proxyHost, final Integer proxyPort,
                             final String proxyUsername, final String proxyPassword,
                             final Integer connectionTimeout, final Integer readTimeout,
                             final String apiVersion, final String basePath) {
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
    // With base path B, version V and channel C, the push URL becomes
    // B/services/data/vV/sobjects/StreamingChannel/C/push. A trailing slash on basePath is kept as
    // is, giving a double slash.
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
    String payload = getEventsAsJson(events);
    // serviceUrl is used only for logging; the request URL is rebuilt inside the try block from
    // the same channel name.
    String serviceUrl = getPushServiceUrl(channelName);
    Map<String, String> headers = getHeaders();

    logger.debug("Sending Push Generic Events request to " + serviceUrl);
    logger.debug("Request payload is: " + payload);

    // A client is built on each call from the stored proxy and timeout settings, so nothing is
    // shared between pushes.
    HttpClientService httpClientService =
        new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword, connectionTimeout, readTimeout);

    String result;
    try {
      String uri = getPushServiceUrl(channelName);
      InputStream resultAsStream = httpClientService.send(new HttpPost(uri), uri, payload, headers, null);
      // The response stream is read fully into a String before parsing, so an empty body reaches
      // jsonToPushResult as an empty string.
      result = IOUtils.toString(resultAsStream, "UTF-8");
    } catch (IOException e) {
      throw new SalesforceException(e);
    }

    logger.debug("Received the following result:");
    logger.debug(result);

    return jsonToPushResult(result);
  }


  /**
   * Jackson writes the list as a JSON array, which is wrapped in a pushEvents object. Two events
   * give { "pushEvents": [{...},{...}]}, an empty list puts [] inside the wrapper, and a null list
   * puts null there.
   */
  private String getEventsAsJson(List<GenericStreamingEvent> events) throws SalesforceException {

    ObjectMapper objectMapper = new ObjectMapper();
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

  /**
   * The reply is read as a JSON array of PushEventResult. Property names are first matched exactly
   * against fanoutCount and userOnlineStatus, and only an unknown property triggers a second full
   * parse. That exception is caught before the broader IOException; a failure on the second
   * attempt, or any other parse error, becomes SalesforceException.
   */
  private List<PushEventResult> jsonToPushResult(String resultJson) throws SalesforceException {
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.readValue(resultJson,
                                    objectMapper.getTypeFactory().constructCollectionType(List.class, PushEventResult.class));
    } catch (UnrecognizedPropertyException e) {
      logger.debug("Unrecognized property in JSON.", e);
      // Retry assuming PascalCase property names in the response
      objectMapper = new ObjectMapper();
      // This strategy maps each Java property to its upper-camel JSON form, for example
      // userOnlineStatus to UserOnlineStatus; keys inside the status map are not renamed.
      objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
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
    return this.getRestBasePath() + "/" + channelName + "/push";
  }

  /**
   * A fresh map is built per request and the Authorization value reads sessionId at call time, so
   * a session replaced through setSessionId applies to the next push.
   */
  private Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("charset", "UTF-8");
    headers.put("Accept", "application/json");
    headers.put("Authorization", "Bearer " + this.getSessionId());
    return headers;
  }
}
