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
import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.modules.salesforce.HttpClientService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling the REST client communication for
 * pushing generic streaming events.
 */
public class PushEventRestClient {

    private static final Logger logger = LoggerFactory.getLogger(org.mule.modules.salesforce.streaming.generic.PushEventRestClient .class);

    /**
     * Path separator used when building the push URL.
     */
    private static final String SLASH = "/";
    private static final String PUSH = "push";
    private static final String CHARSET = "charset";
    /**
     * The trailing space separates the scheme from the token, so "Bearer " + "abc" gives "Bearer
     * abc".
     */
    private static final String BEARER = "Bearer ";
    private static final String APPLICATION_JSON = "application/json";

    /**
     * Mutable so that a renewed session can be set with setSessionId. Every push reads it again
     * when building the headers.
     */
    private String sessionId;
    private String basePath;

    /**
     * Proxy and timeout values are read from the bundle once, here. Later changes to the bundle do
     * not reach this client.
     */
    private final String proxyHost;
    private final Integer proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;
    private final Integer connectionTimeout;
    private final Integer readTimeout;
    private final String apiVersion;

    public PushEventRestClient(ParamsBundle paramsBundle, String serviceBasePath, String sessionId, String apiVersion) {

        this.proxyHost = paramsBundle.getProxyHost();
        this.proxyPort = paramsBundle.getProxyPort();
        this.proxyUsername = paramsBundle.getProxyUsername();
        this.proxyPassword = paramsBundle.getProxyPassword();
        this.connectionTimeout = paramsBundle.getConnectionTimeout();
        this.readTimeout = paramsBundle.getReadTimeout();
        // The API version is inserted as-is after "v". With "45.0" the REST base path is
        // "<basePath>/services/data/v45.0/sobjects/StreamingChannel".
        this.apiVersion = apiVersion;
        this.basePath = serviceBasePath;
        this.sessionId = sessionId;

    }

    /**
     * Retrieves the REST path of the StreamingChannel object.
     */
    public String getRestBasePath() {
        // StreamingChannel is an object exposed in the REST WS.
        return this.basePath + "/services/data/v" + this.apiVersion + "/sobjects/StreamingChannel";
    }

    /**
     * Returns the current session id.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the session id.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Pushes the {@code GenericStreamEvents} to the specified channel.
     *
     * @param events
     *            the list of generic stream events that will be pushed
     * @param channelName
     *            the channel name that events should be pushed into
     * @return the results returned by the server for the pushed events
     *
     * @throws InvalidRequestDataException
     *             if json serialization fails
     * @throws UnableToSendRequestException
     *             if the request cannot be sent or its response cannot be read
     * @throws IOException  if deserialization of the server response fails
     */
    public List<PushEventResult> pushGenericEvents(List<GenericStreamingEvent> events, String channelName)
            throws InvalidRequestDataException, UnableToSendRequestException, IOException {

        // Serialization runs before any network work. A payload that cannot be built fails as
        // InvalidRequestDataException, and no request is sent.
        String payload;
        try {
            payload = getEventsAsJson(events);
        } catch (IOException e) {
            throw new InvalidRequestDataException(ExceptionMessages.resolveExceptionMessage(InvalidRequestDataException.class.getName()), e);
        }

        final String serviceUrl = this.getPushServiceUrl(channelName);
        final Map<String, String> headers = this.getHeaders();

        logger.debug(String.format("Sending Push Generic Events request to %s. Request payload is %s",
                serviceUrl,
                payload));

        // A new HttpClientService is built for every push, using the proxy and timeout values
        // captured in the constructor.
        final HttpClientService httpClientService = new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword, connectionTimeout, readTimeout);
        final String uri = this.getPushServiceUrl(channelName);
        final String result;
        try {
            // A failure to send the request and a failure to read the response stream both arrive
            // here as IOException.
            final InputStream resultAsStream = httpClientService.send(new HttpPost(uri), uri, payload, headers, null);
            // The response body is decoded as UTF-8, matching the charset header sent with the
            // request.
            result = IOUtils.toString(resultAsStream, "UTF-8");
        } catch (IOException ex) {
            throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getName()), ex);
        }

        logger.debug("Received the following result:" + result);

        // Deserialization errors are not wrapped here. They leave this method as a plain
        // IOException.
        return jsonToPushResult(result);
    }

    /**
     * Serializes each {@code GenericStreamingEvent} as a JSON string.
     *
     * @param events
     *            the list of generic events to be serialized to JSON
     * @return a valid JSON representation of the provided generic stream events
     * @throws IOException if serialization fails
     */
    private String getEventsAsJson(final List<GenericStreamingEvent> events) throws IOException {

        final ObjectMapper objectMapper = new ObjectMapper();
        // The events are written as one JSON array under "pushEvents". Two events give {
        // "pushEvents": [{...},{...}]}. An empty list gives { "pushEvents": []}.
        final StringBuilder fullJsonString = new StringBuilder("{ \"pushEvents\": ");

        try {

            final String jsonString = objectMapper.writeValueAsString(events);

            fullJsonString.append(jsonString).append("}");

        } catch (IOException e) {
            final String errorMessage = "Unable to serialize objects as JSON.";
            logger.debug(errorMessage, e);
            // Rethrown as IOException so that pushGenericEvents reports it as
            // InvalidRequestDataException.
            throw new IOException(errorMessage, e);
        }

        return fullJsonString.toString();

    }

    /**
     * Deserializes a JSON response into {@code PushEventResult} objects.
     *
     * @param resultJson
     *            a string representing the JSON response
     * @return a {@code List} of {@code PushEventResult}
     * @throws IOException if deserialization fails
     */
    private List<PushEventResult> jsonToPushResult(final String resultJson) throws IOException {

        ObjectMapper objectMapper = new ObjectMapper();

        // The UnrecognizedPropertyException catch must stay above the IOException catch because it
        // is a subclass of IOException. Java rejects the reverse order.
        try {
            /** try the happy path first **/
            return objectMapper.readValue(
                    resultJson,
                    objectMapper.getTypeFactory().constructCollectionType(List.class, PushEventResult.class));
        } catch (UnrecognizedPropertyException e) {
            /** retry mapping PascalCase property names to camelCase **/
            logger.debug("Unrecognized property in JSON.", e);

            // A separate mapper holds the naming strategy, so the first attempt always uses
            // default names. With the strategy, a JSON name like "FooBar" matches the property
            // "fooBar".
            objectMapper = new ObjectMapper();
            objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
            try {
                // A failure in this retry is wrapped by its own catch. The outer IOException catch
                // below never sees it.
                return objectMapper.readValue(
                        resultJson,
                        objectMapper.getTypeFactory().constructCollectionType(List.class, PushEventResult.class));
            } catch (IOException e1) {
                final String errorMessage = "Unable to deserialize objects from JSON.";
                logger.debug(errorMessage, e1);
                throw new IOException(errorMessage, e1);
            }
        } catch (IOException e) {
            // Any other failure on the first attempt, such as malformed JSON, gets no retry.
            final String errorMessage = "Unable to deserialize objects from JSON.";
            logger.debug(errorMessage, e);
            throw new IOException(errorMessage, e);
        }
    }

    /**
     * Sets up the URI.
     *
     * @param channelName
     *            the name of the push channel to publish the generic event to
     * @return a valid URI
     */
    private String getPushServiceUrl(String channelName) {
        // The channel name is appended without encoding: "MyChannel" gives "<rest base
        // path>/MyChannel/push".
        return new StringBuilder().append(this.getRestBasePath()).append(SLASH).append(channelName).append(SLASH)
                .append(PUSH).toString();
    }

    /**
     * Sets up the headers payload including the necessary authorization token.
     *
     * @return a valid headers payload including the session id
     */
    private Map<String, String> getHeaders() {
        // Built fresh for each request so that the current session id is used.
        final Map<String, String> headers = new HashMap<>();

        headers.put("Content-Type", APPLICATION_JSON);
        headers.put(CHARSET, "UTF-8");
        headers.put("Accept", APPLICATION_JSON);
        // A null session id produces the header value "Bearer null".
        headers.put("Authorization", BEARER + this.getSessionId());

        return headers;
    }

}
