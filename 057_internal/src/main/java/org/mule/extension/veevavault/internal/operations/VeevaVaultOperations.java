/*
 * Supplies the shared steps behind Vault reads: building a SELECT statement from an object's
 * described fields, walking paged GET responses batch by batch, and turning each returned record
 * into a JSON Result. buildQuery is called first to get VQL. getNextPage is then called
 * repeatedly, each time with the string it last returned, until lastPage is set. Paging progress
 * lives in the instance fields lastPage, checkNumberOfBatch and numberOfBatch, so one instance
 * follows one paging run; no method here resets them. All requests go through one static
 * HttpRequestService using RETRY_ATTEMPTS.
 */
package org.mule.extension.veevavault.internal.operations;

import static org.apache.commons.lang.StringUtils.equalsIgnoreCase;
import static org.mule.extension.veevavault.internal.error.VeevaVaultError.EXECUTION;
import static org.mule.extension.veevavault.internal.error.VeevaVaultError.PARAMETER_REQUIRED;
import static org.mule.extension.veevavault.internal.utils.VeevaVaultUtils.getBindingContext;
import static org.mule.runtime.api.metadata.MediaType.APPLICATION_JSON;
import static org.mule.runtime.http.api.HttpConstants.Method.GET;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.extension.veevavault.internal.exception.VeevaVaultException;
import org.mule.extension.veevavault.internal.service.HttpRequestService;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.Ignore;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Veeva Vault operations, providing VQL query building and paged result retrieval.
 */
public abstract class VeevaVaultOperations {

    /**
     * DataWeave script evaluated for every record: it reads the bound payload and writes it as
     * JSON text into a Java value.
     */
    private static final String RESULT_EXPRESSION = "#[output application/java --- \n" +
            " write(payload, \"application/json\")\n" +
            "]";

    @Connection
    public ConnectionProvider<VeevaVaultConnection> connectionProvider;
    /**
     * Set only by buildQuery, and only for the "documents" object, from the response's label.
     */
    protected String label;
    /**
     * Becomes true on the first successful page an instance handles, so numberOfBatch is computed
     * once from that page's totals and kept afterwards.
     */
    protected boolean checkNumberOfBatch = false;
    /**
     * Set once a page reports fewer records than its limit with no next_page, or when no next
     * request can be formed. getNextPage then makes no more requests.
     */
    protected boolean lastPage = false;
    protected int numberOfBatch = 1;
    private static final Logger logger = LoggerFactory.getLogger(VeevaVaultOperations.class);
    /**
     * Read once at class load from the system property mule.http.client.maxRetries, defaulting to
     * 3, and passed to every request.
     */
    protected static int RETRY_ATTEMPTS = Integer.getInteger("mule.http.client.maxRetries", 3);
    protected static final HttpRequestService httpRequestService = new HttpRequestService();

    /**
     * Fetches the describe response at apiString and keeps the usable fields. For "documents" (any
     * case) these are the queryable entries of "properties"; for any other object they are the
     * entries of object.fields whose first status is active__v. A non-empty objectFields narrows
     * the result to the names it contains. If the response lists no fields, objectFields is used
     * as is and must not be empty. A non-SUCCESS response throws with the first error's type and
     * message.
     */
    @Ignore
    public String buildQuery(VeevaVaultConnection connection, String apiString, String object, List<String> objectFields) {
        String query = null;
        boolean isFieldList = false;

        JSONArray fields = null;
        JSONObject responseJson = httpRequestService.doSyncRequest(connection, GET, apiString, null, null, null, RETRY_ATTEMPTS);
        if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
            if (!objectFields.isEmpty()) {
                isFieldList = true;
            }
            if (!equalsIgnoreCase(object, "documents")) {
                fields = responseJson.optJSONObject("object").optJSONArray("fields");
            } else {
                // A missing properties array is treated as empty, which leads to the objectFields
                // fallback below.
                fields = responseJson.optJSONArray("properties") == null ? new JSONArray() : responseJson.optJSONArray("properties");
                label = responseJson.optString("label");
            }

            List<String> queryParameterList = new ArrayList<>();
            if (fields.length() > 0) {
                for (int i = 0; i < fields.length(); i++) {
                    if (equalsIgnoreCase(object, "documents")) {
                        if (fields.optJSONObject(i).getBoolean("queryable")) { /* Include all Queryable Properties from documents */
                            if (isFieldList) {
                                if (objectFields.contains(fields.optJSONObject(i).optString("name"))) {
                                    queryParameterList.add(fields.optJSONObject(i).optString("name"));
                                }
                            } else {
                                queryParameterList.add(fields.optJSONObject(i).optString("name"));
                            }
                        }
                    } else {
                        // Only the first status entry is checked. optString yields an empty string
                        // rather than null when the entry is absent, so such a field is skipped.
                        String active = fields.optJSONObject(i).optJSONArray("status").optString(0);
                        if (active != null && active.trim().equalsIgnoreCase("active__v")) { /* Include only fields which are active */
                            if (isFieldList) {
                                if (objectFields.contains(fields.optJSONObject(i).optString("name"))) {
                                    queryParameterList.add(fields.optJSONObject(i).optString("name"));
                                }
                            } else {
                                queryParameterList.add(fields.optJSONObject(i).optString("name"));
                            }
                        }
                    }
                }
            } else {
                // With no described fields, the caller's list replaces the built one, so its names
                // go into the query unchecked.
                logger.warn(String.format("Properties or Fields is not available for api [%s] , will use input list [%s] if configured to build VQL query", apiString, objectFields.toString()));
                if (objectFields.isEmpty()) {
                    throw new VeevaVaultException(String.format("There are no properties/fields available in response for an api [%s] and nor input list [%s] provided. Please provide atleast properties list to build VQL query \n", apiString, objectFields), httpRequestService.getError(PARAMETER_REQUIRED.name().toString(), EXECUTION), new Exception(PARAMETER_REQUIRED.name().toString()));
                }
                queryParameterList = objectFields;
            }

            logger.debug("Query Parameter List :: " + queryParameterList.toString());
            // List.toString gives "[id, name__v]", and stripping the brackets leaves "SELECT id,
            // name__v FROM product__v".
            query = "SELECT " + queryParameterList.toString().replace("[", "").replace("]", "") + " FROM " + object;
            isFieldList = false;
        } else {
            throw new VeevaVaultException(String.format("An error occurred calling the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n", responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), responseJson.optJSONArray("errors").optJSONObject(0).optString("message")), httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), EXECUTION));
        }
        return query;
    }

    /**
     * Requests up to batchSize pages, starting at apiString, and appends every record of each
     * successful page to results. The next URL is the response's next_page. When there is no
     * next_page but originalQuery is set, it is the same query with its OFFSET moved on by one
     * limit. The returned string is where the following call should resume. If lastPage is already
     * true or batchSize is zero or less, no request is made and apiString comes back unchanged.
     */
    @Ignore
    public String getNextPage(VeevaVaultConnection connection, String apiString, String originalQuery, List<Result<InputStream, Void>> results, int batchSize, ExpressionManager expressionManager) {
        int countPages = batchSize;
        JSONObject responseJson = null;
        String nextApiString = apiString;
        while (!lastPage && countPages > 0) {
            responseJson = httpRequestService.doSyncRequest(connection, GET, nextApiString, null, null, null, RETRY_ATTEMPTS);
            logger.debug("Response Received for Get Page :: " + responseJson.toString());
            if (StringUtils.equalsIgnoreCase(responseJson.optString("responseStatus"), "SUCCESS")) {
                int offset = responseJson.optJSONObject("responseDetails").getInt("offset");
                int limit = responseJson.optJSONObject("responseDetails").getInt("limit");
                int size = responseJson.optJSONObject("responseDetails").getInt("size");
                String nextPage = responseJson.optJSONObject("responseDetails").optString("next_page");
                if (!checkNumberOfBatch) {
                    numberOfBatch = this.getNumberOfBatch(responseJson, batchSize);
                    checkNumberOfBatch = true;
                }

                logger.debug("Count Pages remaining ::  " + countPages);
                countPages--;

                // Example: limit 1000, size 1000, offset 0, an empty next_page and originalQuery
                // "SELECT id FROM x" continue to "/api/<version>/query?q=" plus the encoded
                // "SELECT id FROM x LIMIT 1000 OFFSET 1000". A size of 400 would end the run
                // instead.
                if (size < limit && nextPage.isEmpty()) {
                    lastPage = true;
                } else {
                    try {
                        if (!nextPage.isEmpty()) {
                            nextApiString = nextPage;
                        } else if (originalQuery != null) {
                            nextApiString = String.format("/api/%s/query?q=%s", connection.getVersion(), URLEncoder.encode(String.format("%s LIMIT %s OFFSET %s", originalQuery, String.valueOf(limit), String.valueOf(offset + limit)), "UTF-8"));
                        } else {
                            lastPage = true;
                        }
                    } catch (UnsupportedEncodingException e) {
                        logger.error(e.getMessage(), e);
                        responseJson = VeevaVaultException.getFailureResponse(e.getMessage(), e);
                        throw new VeevaVaultException(String.format("An error occurred calling the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n", responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), responseJson.optJSONArray("errors").optJSONObject(0).optString("message")), httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), EXECUTION));
                    }
                    logger.debug("Next Page API String :: " + nextApiString);
                }
            } else {
                // The log shows the vault URL with the starting apiString, not the URL of the page
                // that failed.
                logger.error("Error Message Received from Veeva Vault for sync request ::: " + connection.getVaultURL() + apiString + ", Error ::: " + responseJson.toString());
                throw new VeevaVaultException(String.format("An error occurred calling the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n", responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), responseJson.optJSONArray("errors").optJSONObject(0).optString("message")), httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), EXECUTION));
            }
            // Reached only after a SUCCESS response, so the final page's records are also
            // collected before the loop ends.
            processJSONResponse(results, responseJson, "#[payload]", null, EXECUTION, expressionManager);
        }
        return nextApiString;
    }

    /**
     * Wraps each element of the response's data array in its own Result with media type
     * application/json. Each element is serialised to UTF-8 bytes, bound as the payload and
     * converted by buildResponse.
     */
    @Ignore
    public void processJSONResponse(final List<Result<InputStream, Void>> results, final JSONObject response, String payloadExpression, String attributesExpression, VeevaVaultError defaultError, ExpressionManager expressionManager) {

        JSONArray jsonArray = response.optJSONArray("data");
        for (int i = 0; i < jsonArray.length(); i++) {
            Result.Builder resultBuilder = Result.builder()
                    .output(buildResponse(payloadExpression, attributesExpression, getBindingContext(new ByteArrayInputStream(
                            jsonArray.optJSONObject(i).toString().getBytes(StandardCharsets.UTF_8))), defaultError,expressionManager))
                    .mediaType(APPLICATION_JSON);
            results.add(resultBuilder.build());
        }
    }

    /**
     * Evaluates RESULT_EXPRESSION against the binding context and returns the raw value taken out
     * of the TypedValue.
     */
    private Object buildResponse(String payloadExpression, String attributesExpression, BindingContext bindingContext, VeevaVaultError defaultError, ExpressionManager expressionManager) {

        TypedValue<?> resultWrapper = expressionManager.evaluate(RESULT_EXPRESSION, bindingContext);
        Object payload = resultWrapper.getValue();
        logger.debug("Payload data build :: " + payload.toString());
        return payload;
    }

    /**
     * Derives how many batches the full result spans from the first page's total and limit.
     */
    @Ignore
    public int getNumberOfBatch(JSONObject responseJson, int batchSize) {
        int numberOfBatch = 0;
        // Integer division is used throughout: a total of 2500 with a limit of 1000 gives 2 + 1 =
        // 3 pages, and with a batchSize of 10 that is 3 / 10 = 0 batches, logged as 1.
        int totalNumberOfPages = ((responseJson.optJSONObject("responseDetails").getInt("total") / responseJson.optJSONObject("responseDetails").getInt("limit")) + 1);
        numberOfBatch = (totalNumberOfPages / batchSize);
        logger.debug("Number Of batch calculated :: " + String.valueOf(numberOfBatch + 1));
        return numberOfBatch;
    }
}
