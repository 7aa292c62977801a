/*
 * Posts generic streaming events to the push endpoint of a named Salesforce streaming channel and
 * returns one parsed result list per call. pushGenericEvents chains the helpers in order: it
 * serializes the events into a JSON body, builds the channel URL from the base path and API
 * version, and builds headers carrying the session id. It then sends a POST through an
 * HttpClientService configured with the stored proxy and timeout settings, and maps the JSON reply
 * to PushEventResult objects. setSessionId must be called before pushing, because the
 * Authorization header reads the session id at call time.
 */
package org.mule.modules.salesforce.streaming.generic;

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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.HttpClientService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushEventRestClient {
	private static final Logger logger = LoggerFactory.getLogger(PushEventRestClient.class);

	/**
	 * Not set by the constructor, so it stays null until setSessionId is called; only this field
	 * and basePath are mutable.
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

	public PushEventRestClient(@Nullable final String proxyHost, @Nullable final Integer proxyPort,
	                           @Nullable final String proxyUsername, @Nullable final String proxyPassword,
	                           @Nullable final Integer connectionTimeout,
	                           @Nullable final Integer readTimeout,
	                           @NotNull final String apiVersion, @NotNull final String basePath) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
		this.apiVersion = apiVersion;
		this.basePath = basePath;
	}

	@NotNull
	public String getRestBasePath() {
		// For basePath "B" and apiVersion "V" this yields
		// "B/services/data/vV/sobjects/StreamingChannel".
		return basePath + "/services/data/v" + apiVersion + "/sobjects/StreamingChannel";
	}

	@NotNull
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(@NotNull String sessionId) {
		this.sessionId = sessionId;
	}

	public List<PushEventResult> pushGenericEvents(List<GenericStreamingEvent> events, String channelName)
			throws SalesforceException {
		String payload = getEventsAsJson(events);
		String serviceUrl = getPushServiceUrl(channelName);
		Map<String, String> headers = getHeaders();

		logger.debug("Sending Push Generic Events request to " + serviceUrl);
		logger.debug("Request payload is: " + payload);

		// A new client is built on every call, so changes to the proxy or timeout settings would
		// only apply through a new instance of this class.
		HttpClientService httpClientService = new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword, connectionTimeout, readTimeout);
		String result;
		try {
			String uri = getPushServiceUrl(channelName);
			InputStream resultAsStream = httpClientService.send(new HttpPost(uri), uri, payload, headers, null);
			// The whole reply is read into memory as UTF-8 text; an IOException from sending or
			// reading is rethrown as SalesforceException.
			result = IOUtils.toString(resultAsStream, "UTF-8");
		} catch (IOException e) {
			throw new SalesforceException(e);
		}

		logger.debug("Received the following result:");
		logger.debug(result);

		return jsonToPushResult(result);
	}

	private String getEventsAsJson(List<GenericStreamingEvent> events)
			throws SalesforceException {
		ObjectMapper objectMapper = new ObjectMapper();
		// The array is wrapped in an object, so two events give { "pushEvents": [{...},{...}]} and
		// an empty list gives { "pushEvents": []}.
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
			// The reply must be a JSON array; each element becomes one PushEventResult.
			return objectMapper.readValue(resultJson,
				objectMapper.getTypeFactory().constructCollectionType(List.class, PushEventResult.class));
		} catch (UnrecognizedPropertyException e) {
			logger.debug("Unrecognized property in JSON.", e);
			objectMapper = new ObjectMapper();
			// The retry expects capitalised JSON keys, so a bean property abcDef is read from key
			// AbcDef; a second failure is not retried.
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
		// The channel name is appended as given, so channel "News" gives
		// ".../StreamingChannel/News/push".
		return getRestBasePath() + "/" + channelName + "/push";
	}

	private Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		headers.put("charset", "UTF-8");
		headers.put("Accept", "application/json");
		// The session id is concatenated, so an unset id produces the text "Bearer null".
		headers.put("Authorization", "Bearer " + getSessionId());
		return headers;
	}
}
