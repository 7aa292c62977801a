/*
 * Sends requests to a Vault through the connection's HTTP client, either blocking (doSyncRequest,
 * which calls sendSyncRequest) or asynchronously with results handed to a CompletionCallback. Both
 * paths read the body into a JSONObject and treat a responseStatus of SUCCESS as success. On
 * success they run checkApiLimitExceed against the limit headers, which may throw or sleep the
 * thread. Failures go through shouldRetryRequest, which allows another attempt only for a remotely
 * closed IOException or an INVALID_SESSION_ID error while attempts remain. Async successes are
 * turned into output by evaluating a DataWeave expression in buildResponse, and error type strings
 * become VeevaVaultError constants via getError.
 */
package org.mule.extension.veevavault.internal.service;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.extension.veevavault.internal.exception.VeevaVaultException;
import org.mule.extension.veevavault.internal.param.BurstAPILimitConfig;
import org.mule.extension.veevavault.internal.param.DailyAPILimitConfig;
import org.mule.extension.veevavault.internal.utils.VeevaVaultUtils;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.Ignore;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.request.HttpRequestBuilder;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, so one instance can serve concurrent requests; all per-request data
 * travels in parameters and the connection object.
 */
public class HttpRequestService {

	private static final Logger logger = LoggerFactory.getLogger(HttpRequestService.class);
	/**
	 * Default DataWeave script used by buildResponse when no payload expression is supplied; it
	 * renders the bound payload as JSON text.
	 */
	private static final String RESULT_EXPRESSION = "#[output application/java --- \n write(payload, \"application/json\")\n]";

	/**
	 * Blocking request with retry: returns the Vault JSON for a SUCCESS or a non-retryable error
	 * status, and throws VeevaVaultException when an exception cannot be retried.
	 */
	@Ignore
	public JSONObject doSyncRequest(VeevaVaultConnection vaultConnection, HttpConstants.Method method, String apiString,
			MultiMap<String, String> headers, MultiMap<String, String> queryParameters, HttpEntity httpEntity, int maxRetries) {
		JSONObject responseJson = null;
		int retryCount = 0;
		String line = "";
		MultiMap<String, String> httpHeaders = new MultiMap<>();
		// Allows maxRetries + 1 passes; with maxRetries 2 the remaining count given to
		// shouldRetryRequest is 2, 1, then 0, so the third pass cannot retry. A negative
		// maxRetries skips the loop and returns null.
		while (retryCount <= maxRetries) {

			logger.debug("Sync Request Retry Count :: " + retryCount);
			try {
				// A fresh map per pass keeps the Authorization and client id headers from piling
				// up across retries.
				httpHeaders = new MultiMap<>();
				if (headers != null) {
					httpHeaders.putAll(headers);
				}
				// Set on every pass so that a retry sends the session id refreshed in the previous
				// pass. When headers is given, a copy of the caller's map receives this header.
				httpHeaders.put("Authorization", vaultConnection.getSessionId());
				HttpResponse response = sendSyncRequest(vaultConnection, method, apiString, httpHeaders, queryParameters, httpEntity);
				// Each line is parsed as a complete JSON object and replaces the previous one, so
				// the result is the object from the last line of the body.
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				try {
					while ((line = bufferedReader.readLine()) != null) {
						responseJson = new JSONObject(line);
					}
				} finally {
					bufferedReader.close();
				}

				logger.debug("JSON Response received for sync http request :::" + " [" + vaultConnection.getVaultURL() + apiString
						+ "], with Response ::: [" + responseJson.toString() + "]");

				if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {

					// A VeevaVaultException thrown here for the daily limit is handled by the
					// catch below like any other exception.
					checkApiLimitExceed(vaultConnection, response);
					retryCount = maxRetries + 1;
					return responseJson;

				} else {

					logger.error("Error Message Received from Veeva Vault for sync request ::: " + vaultConnection.getVaultURL() + apiString
							+ ", Error ::: " + responseJson.toString());

					if (shouldRetryRequest(responseJson, null, maxRetries - retryCount)) {
						// The connection returned here supplies the new session id that the next
						// pass puts in the Authorization header.
						vaultConnection = vaultConnection.retrieveSessionId(vaultConnection);
						retryCount++;
						continue;
					} else {
						return responseJson;
					}
				}

			} catch (Exception e) {
				// The failure JSON is expected to carry an errors array whose first element has
				// type and message, which the retry check and the thrown exception read.
				responseJson = VeevaVaultException.getFailureResponse(e.getMessage(), e.getCause() != null ? e : new Exception(e.getMessage()));
				logger.error("Exception caught while processing Sync request ::: " + vaultConnection.getVaultURL() + apiString
						+ ", Exception ::: " + responseJson.toString());
				// Unlike the error-status branch, this retry keeps the current session id.
				if (shouldRetryRequest(responseJson, e, maxRetries - retryCount)) {
					retryCount++;
					continue;
				} else {
					// The error type from the failure JSON picks the error constant, falling back
					// to EXECUTION when getError cannot match it.
					throw new VeevaVaultException(
							String.format(
									"An error occurred from the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n",
									responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
									responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
							getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), VeevaVaultError.EXECUTION));
				}
			}
		}
		return responseJson;

	}

	/**
	 * Builds and sends one blocking request; it adds the client id header to the given map, so
	 * callers should pass a map they own, as doSyncRequest does with its per-pass copy.
	 */
	@Ignore
	public HttpResponse sendSyncRequest(VeevaVaultConnection vaultConnection, HttpConstants.Method method, String apiString,
			MultiMap<String, String> headers, MultiMap<String, String> queryParameters, HttpEntity httpEntity) throws IOException, TimeoutException {
		long requestTime = 0;
		long responseTime = 0;

		HttpRequestBuilder builder = HttpRequest.builder();

		headers.put("X-VaultAPI-ClientID", vaultConnection.getClientId());

		if (httpEntity != null) {
			builder.entity(httpEntity);
		}

		if (queryParameters != null) {
			builder.queryParams(queryParameters);
		}

		logger.debug("HTTP Headers received before sending sync request :: " + headers.toString());

		requestTime = System.currentTimeMillis();
		// Follows redirects with no HttpAuthentication object, since authorization is carried in
		// the header, and waits at most the connection's response timeout.
		HttpResponse response = vaultConnection.getHttpClient()
				.send(builder.method(method).headers(headers).uri(vaultConnection.getVaultURL() + apiString).build(),
						vaultConnection.getResponseTimeout(), true, null);
		responseTime = System.currentTimeMillis();
		logger.info("Response received for sync http request :: \'" + vaultConnection.getVaultURL() + apiString + "\' in "
				+ (responseTime - requestTime) + " milliseconds.");
		return response;

	}

	/**
	 * Non-blocking variant: the callback receives either the evaluated payload or a
	 * VeevaVaultException, and retries are new recursive calls with maxRetries lowered by one.
	 */
	@Ignore
	public void doAsyncRequest(VeevaVaultConnection vaultConnection, HttpConstants.Method method, String apiString, MultiMap<String, String> headers,
			MultiMap<String, String> queryParameters, HttpEntity httpEntity, CompletionCallback<InputStream, Void> completionCallback,
			String payloadExpression, int maxRetries, ExpressionManager expressionManager) {
		HttpRequestBuilder builder = HttpRequest.builder();

		if (queryParameters != null) {
			builder.queryParams(queryParameters);
		}

		if (httpEntity != null) {
			builder.entity(httpEntity);
		}

		long requestTime = System.currentTimeMillis();
		// The builder's addHeader calls add Authorization and client id on the request, leaving
		// the caller's headers map unchanged, which lets retries pass the same map again.
		vaultConnection.getHttpClient()
				.sendAsync(
						builder.method(method)
								.headers(headers)
								.addHeader("Authorization", vaultConnection.getSessionId())
								.addHeader("X-VaultAPI-ClientID", vaultConnection.getClientId())
								.uri(vaultConnection.getVaultURL() + apiString).build(), vaultConnection.getResponseTimeout(), true, null)
				.whenComplete((response, exception) -> {
					// whenComplete delivers either a response or an exception; the response branch
					// handles HTTP replies, including Vault error statuses.
					if (response != null) {
						try {
							JSONObject responseJson = null;
							long responseTime = System.currentTimeMillis();
							logger.info("Response received for async http request :: \'" + vaultConnection.getVaultURL() + apiString
									+ "\' in " + (responseTime - requestTime) + " milliseconds.");
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line = "";
							try {
								while ((line = bufferedReader.readLine()) != null) {
									responseJson = new JSONObject(line);
								}
							} finally {
								bufferedReader.close();
							}

							logger.debug("JSON Response received :: " + responseJson.toString());

							if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
								// A burst-limit sleep here blocks the thread running this
								// completion handler.
								checkApiLimitExceed(vaultConnection, response);
								processHttpResponse(completionCallback, payloadExpression, null,
										VeevaVaultUtils.getBindingContext(new ByteArrayInputStream(responseJson.toString().getBytes(
												StandardCharsets.UTF_8))),
										VeevaVaultError.EXECUTION, expressionManager);
							} else {
								logger.error("Error Message Received from Veeva Vault for async request ::: " + vaultConnection.getVaultURL()
										+ apiString + ", Error ::: " + responseJson.toString());
								// The exception argument is null on this branch, so only an
								// INVALID_SESSION_ID error can trigger a retry; with maxRetries 2
								// at most two further calls happen, the last getting 0.
								if (shouldRetryRequest(responseJson, exception, maxRetries)) {
									// resetSessionId restarts the HTTP client before fetching a
									// new session, unlike the sync path, which only fetches the
									// session.
									doAsyncRequest(resetSessionId(vaultConnection), method, apiString, headers, queryParameters, httpEntity,
											completionCallback, payloadExpression, maxRetries - 1, expressionManager);
								} else {
									String msg = responseJson.optJSONArray("errors").optJSONObject(0).optString("message");
									completionCallback.error(new VeevaVaultException(String.format(
											"An error occurred from the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n",
											responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), msg),
											getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
													VeevaVaultError.EXECUTION)));

								}
							}

						} catch (Exception e) {
							logger.error("Exception caught while processing Async response from Veeva Vault :: " + e.getMessage());
							// Parsing failures and a daily-limit exception from
							// checkApiLimitExceed end here and go to the callback without any
							// retry.
							JSONObject responseJson = VeevaVaultException.getFailureResponse(e.getMessage(), e);
							completionCallback.error(new VeevaVaultException(String.format(
									"An error occurred from the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n",
									responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
									responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
									getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), VeevaVaultError.EXECUTION)));

						}
					} else {
						// The transport exception is wrapped for the failure JSON, while the raw
						// exception is what shouldRetryRequest tests for IOException.
						JSONObject responseJson = VeevaVaultException.getFailureResponse(exception.getMessage(), new Exception(exception));
						logger.error("Exception received while processing Async request ::: " + vaultConnection.getVaultURL() + apiString
								+ ", Exception ::: " + responseJson.toString());
						if (shouldRetryRequest(responseJson, exception, maxRetries)) {
							// A transport-level retry reuses the same connection and session id.
							doAsyncRequest(vaultConnection, method, apiString, headers, queryParameters, httpEntity, completionCallback,
									payloadExpression, maxRetries - 1, expressionManager);
						} else {
							completionCallback.error(new VeevaVaultException(String.format(
									"An error occurred from the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n",
									responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
									responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
									getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), VeevaVaultError.EXECUTION)));

						}

					}
				});

	}

	/**
	 * Completes the async operation successfully with the evaluated payload, always labelled as
	 * application/json.
	 */
	@Ignore
	public void processHttpResponse(CompletionCallback<InputStream, Void> completionCallback, String payloadExpression, String attributesExpression,
			BindingContext bindingContext, VeevaVaultError defaultError, ExpressionManager expressionManager) {
		Result.Builder resultBuilder = Result.builder()
				.output(buildResponse(payloadExpression, attributesExpression, bindingContext, defaultError, expressionManager))
				.mediaType(MediaType.APPLICATION_JSON);
		completionCallback.success(resultBuilder.build());
	}

	/**
	 * Evaluates the caller's expression if given, else RESULT_EXPRESSION, against the binding
	 * built from the response JSON, and returns the unwrapped value.
	 */
	private Object buildResponse(String payloadExpression, String attributesExpression, BindingContext bindingContext, VeevaVaultError defaultError,
			ExpressionManager expressionManager) {
		TypedValue<?> resultWrapper;
		if (payloadExpression != null) {
			resultWrapper = expressionManager.evaluate(payloadExpression, bindingContext);
		} else {
			resultWrapper = expressionManager.evaluate(RESULT_EXPRESSION, bindingContext);
		}
		return resultWrapper.getValue();
	}

	/**
	 * Applies the optional limit profiles to the remaining-calls headers of a successful response:
	 * the daily profile aborts with API_LIMIT_EXCEEDED, the burst profile pauses the current
	 * thread.
	 */
	@Ignore
	public void checkApiLimitExceed(VeevaVaultConnection vaultConnection, HttpResponse response) throws InterruptedException {
		String burstLimitRemainingAPICalls = response.getHeaderValueIgnoreCase("X-VaultAPI-BurstLimitRemaining");
		String dailyLimitRemainingAPICalls = response.getHeaderValueIgnoreCase("X-VaultAPI-DailyLimitRemaining");

		// The instanceof test skips the check when no daily profile is configured, since null is
		// never an instance.
		if (vaultConnection.getDailyApiLimitProfile() instanceof DailyAPILimitConfig) {
			DailyAPILimitConfig dailyAPILimitThreshold = (DailyAPILimitConfig) vaultConnection.getDailyApiLimitProfile();
			// The comparison is inclusive: with 50 calls remaining and a threshold of 50 the
			// exception is thrown.
			if (Integer.parseInt(dailyLimitRemainingAPICalls) <= dailyAPILimitThreshold.getApiLimit()) {
				logger.error("Veeva Daily API limit remaining calls [" + dailyLimitRemainingAPICalls
						+ "] has reached/exceeded daily API Limit Profile threshold set as ["
						+ dailyAPILimitThreshold.getApiLimit()
						+ "]. As per API Limit Profile, Veeva Vault Connector will throw an exception.");
				throw new VeevaVaultException(
						String.format(
								"The Veeva Vault Connector has reached/exceeded daily API limit remaining calls [%s]. The configured daily api limit threshold is (%s)",
								dailyLimitRemainingAPICalls, String.valueOf(dailyAPILimitThreshold.getApiLimit())),
						getError(VeevaVaultError.API_LIMIT_EXCEEDED.name().toString(), VeevaVaultError.EXECUTION),
						new Exception(VeevaVaultError.API_LIMIT_EXCEEDED.name().toString()));

			}

		}

		if (vaultConnection.getBurstApiLimitProfile() instanceof BurstAPILimitConfig) {
			BurstAPILimitConfig burstAPILimitExceed = (BurstAPILimitConfig) vaultConnection.getBurstApiLimitProfile();
			// Also inclusive; with a threshold of 10, any remaining count of 10 or fewer causes a
			// wait.
			if (Integer.parseInt(burstLimitRemainingAPICalls) <= burstAPILimitExceed.getApiLimit()) {
				logger.warn("Burst API Limit remaining calls [" + burstLimitRemainingAPICalls
						+ "] has reached/exceeded an API Limit Profile threshold set as [" + burstAPILimitExceed.getApiLimit()
						+ "]. As per API Limit Profile, Veeva Vault Connector will wait for [" + burstAPILimitExceed.getWaitTime() + "] "
						+ burstAPILimitExceed.getMaxWaitUnit().name() + ".");
				// The wait time is converted through its unit, e.g. 2 in SECONDS becomes 2000 ms,
				// then narrowed to int for the sleep.
				Thread.sleep(Long.valueOf(burstAPILimitExceed.getMaxWaitUnit().toMillis(burstAPILimitExceed.getWaitTime())).intValue());
			}
		}
	}

	/**
	 * Retry needs both a retryable cause and maxRetries above zero; the cause is either an
	 * IOException whose message contains "Remotely closed" or an error of type INVALID_SESSION_ID,
	 * compared ignoring case.
	 */
	@Ignore
	public boolean shouldRetryRequest(JSONObject responseJson, Throwable exception, int maxRetries) {
		boolean shouldRetry = (((exception != null && exception instanceof IOException
				&& StringUtils.containsIgnoreCase(exception.getMessage(), "Remotely closed"))
				|| StringUtils.equalsIgnoreCase(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), "INVALID_SESSION_ID"))
				&& maxRetries > 0);

		if (shouldRetry) {
			// The reported count is the remaining attempts passed in, not the total configured.
			logger.warn("Sending HTTP message failed with `" + responseJson.optJSONArray("errors").optJSONObject(0).optString("message")
					+ "`. Request will be retried " + maxRetries + " time(s) before failing.");
		}

		return shouldRetry;
	}

	/**
	 * Restarts the connection's HTTP client, then returns the connection produced by
	 * retrieveSessionId for use in the retried call.
	 */
	@Ignore
	public VeevaVaultConnection resetSessionId(VeevaVaultConnection vaultConnection) {
		vaultConnection.getHttpClient().start();
		return vaultConnection.retrieveSessionId(vaultConnection);
	}

	/**
	 * Maps a Vault error type to the constant with the same upper-cased name; a null or unmatched
	 * type makes valueOf throw and yields defaultError.
	 */
	@Ignore
	public VeevaVaultError getError(String error, VeevaVaultError defaultError) {
		try {
			return VeevaVaultError.valueOf(error.toUpperCase());
		} catch (Exception e) {
			logger.error("An error occurred while getting VeevaVaultError value returning default error :: " + e.getMessage().toString(), e);
			return defaultError;
		}

	}

}
