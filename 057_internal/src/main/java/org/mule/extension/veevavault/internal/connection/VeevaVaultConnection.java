/*
 * Holds one authenticated Vault session along with the HTTP client, credentials, API version,
 * client id, timeout and API-limit profiles used to reach it. The connection provider builds it,
 * then calls retrieveSessionId, which posts the credentials to the auth endpoint through the
 * request service and records the returned session and user ids. isValid reports whether a session
 * id is held, and disconnect stops the client and clears that id.
 */
package org.mule.extension.veevavault.internal.connection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.extension.veevavault.internal.exception.VeevaVaultException;
import org.mule.extension.veevavault.internal.param.BurstAPILimitProfile;
import org.mule.extension.veevavault.internal.param.DailyAPILimitProfile;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.utils.HttpEncoderDecoderUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and holds connection details
 * This will also retrieve and store sessionID
 */

public class VeevaVaultConnection {

	private static final Logger logger = LoggerFactory.getLogger(VeevaVaultConnection.class);

	private HttpClient httpClient;
	private HttpRequestService httpRequestService;
	private String vaultURL;
	private String username;
	private String password;
	private String version;
	/**
	 * Set only when authentication succeeds in retrieveSessionId, and cleared by disconnect.
	 */
	private String sessionId;
	private String userId;
	private String clientId;
	private BurstAPILimitProfile burstApiLimitProfile;
	private DailyAPILimitProfile dailyApiLimitProfile;
	private int responseTimeout;

	public VeevaVaultConnection(HttpClient httpClient, HttpRequestService httpRequestService, String vaultURL,
			String username, String password, String version, String clientId,
			BurstAPILimitProfile burstApiLimitProfile, DailyAPILimitProfile dailyApiLimitProfile, int responseTimeout) {
		this.httpClient = httpClient;
		this.httpRequestService = httpRequestService;
		this.vaultURL = vaultURL;
		this.username = username;
		this.password = password;
		this.version = version;
		// Wraps the configured id in a fixed prefix and suffix, so "org-team" becomes
		// "mulesoft-org-team-client-vaultconnector".
		this.clientId = "mulesoft".toString() + "-" + clientId.toString() + "-" + "client".toString() + "-"
				+ "vaultconnector".toString();
		this.burstApiLimitProfile = burstApiLimitProfile;
		this.dailyApiLimitProfile = dailyApiLimitProfile;
		this.responseTimeout = responseTimeout;
	}

	/**
	 * Clearing the session id makes isValid return false afterwards.
	 */
	public void disconnect() {
		httpClient.stop();
		sessionId = null;
	}

	/**
	 * This method will create a session with veeva vault by using provided
	 * credentials. the session retrieved will be used to send the requests.
	 * 
	 * @param connection
	 *            instance of Veeva Vault
	 * @return Veeva Vault connection instance with valid Session Id.
	 */
	public VeevaVaultConnection retrieveSessionId(VeevaVaultConnection connection) {
		JSONObject responseJson = null;
		// The username and password travel as form fields in the request body, not in headers.
		HashMap<String, String> credentials = new HashMap<>();
		credentials.put("username", this.username);
		credentials.put("password", this.password);
		// With the version "v19.1" this builds the path "/api/v19.1/auth".
		String apiString = String.format("/api/%s/auth", connection.getVersion());
		MultiMap<String, String> headers = new MultiMap<String, String>();
		try {
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			HttpEntity httpEntity = new ByteArrayHttpEntity(
					HttpEncoderDecoderUtils.encodeString(credentials, StandardCharsets.UTF_8)
							.getBytes(StandardCharsets.UTF_8));
			// The connection itself is passed so the request service can use its settings to send
			// the POST.
			HttpResponse response = httpRequestService.sendSyncRequest(connection, HttpConstants.Method.POST, apiString,
					headers, null, httpEntity);
			try (BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
			String line = "";
			// Each line is parsed as a complete JSON object and overwrites the previous one, so
			// only the last line of the body is kept.
			while ((line = bufferedReader.readLine()) != null) {
				responseJson = new JSONObject(line);
			}
			logger.debug("Authentication response status :: " + responseJson.optString("responseStatus"));
			bufferedReader.close();
			}
		} catch (Exception e) {
			// A response parsed before the failure is kept; otherwise a failure response is built
			// from the exception, using a plain "CONNECTIVITY" exception when the caught one has
			// no cause.
			if (responseJson == null) {
				responseJson = VeevaVaultException.getFailureResponse(
						e.getMessage() != null ? e.getMessage() : "Failed to send http request to retrieve session Id",
						e.getCause() != null ? e : new Exception("CONNECTIVITY"));
			}
			logger.error("Exception caught while retrieving session Id from Veeva Vault :: " + responseJson.toString());
		}
		// The status is compared without regard to case, and any other value, including a missing
		// one, takes the error branch.
		if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
			connection.sessionId = responseJson.optString("sessionId");
			// optInt yields 0 when userId is absent, giving "u0"; a userId of 12345 gives
			// "u12345".
			connection.userId = "u".concat(String.valueOf(responseJson.optInt("userId")));
		} else {
			// Both the message and the error type come from the first entry of the errors array;
			// its type is passed with VeevaVaultError.EXECUTION to getError to pick the error
			// type.
			throw new VeevaVaultException(
					String.format(
							"An error occurred from the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n",
							responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
							responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
					httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
							VeevaVaultError.EXECUTION));
		}
		return connection;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public HttpRequestService getHttpRequestService() {
		return httpRequestService;
	}

	public void invalidate() {
	}

	/**
	 * Only checks that a session id is held; no request is sent to Vault.
	 */
	public boolean isValid() {
		return sessionId != null;
	}

	public String getVaultURL() {
		return vaultURL;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public String getVersion() {
		return version;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getClientId() {
		return clientId;
	}

	public int getResponseTimeout() {
		return responseTimeout;
	}

	public BurstAPILimitProfile getBurstApiLimitProfile() {
		return burstApiLimitProfile;
	}

	public DailyAPILimitProfile getDailyApiLimitProfile() {
		return dailyApiLimitProfile;
	}
}
