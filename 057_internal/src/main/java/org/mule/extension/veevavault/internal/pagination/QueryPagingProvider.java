/*
 * Runs a caller-supplied VQL query page by page for a Mule streaming operation. The constructor
 * fills in :name placeholders from inputParameters with escaped values and stores the finished
 * query. The first getPage call appends LIMIT pageSize OFFSET 0 and URL-encodes it into a query
 * path. Each later call, while the inherited lastPage flag is false and numberOfBatch is positive,
 * spends one batch and lets getNextPage fill the shared results list and return the next path.
 * After that an empty list is returned.
 */
package org.mule.extension.veevavault.internal.pagination;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.extension.veevavault.internal.exception.VeevaVaultException;
import org.mule.extension.veevavault.internal.operations.VeevaVaultOperations;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a paging provider that goes through every possible result page for a VQL Query request to Veeva Vault until there's no more data to be fetched.
 */
public class QueryPagingProvider extends VeevaVaultOperations implements PagingProvider<VeevaVaultConnection, Result<InputStream, Void>> {

    private final static Logger logger = LoggerFactory.getLogger(QueryPagingProvider.class);
    /**
     * The query with placeholders already replaced; inputParameters is read only in the
     * constructor, so later changes to that map have no effect.
     */
    private String originalQuery;
    private int pageSize;
    private int batchSize;
    ExpressionManager expressionManager;
    private String apiString;

    JSONObject responseJson = null;
    /**
     * Reused for every page and cleared at the start of each getPage and in close, so the returned
     * list must be consumed before the next call.
     */
    final List<Result<InputStream, Void>> results = new ArrayList<>();


    /**
     * @param vql             Query to extract data from Vault.
     * @param inputParameters Set of key-values to build the query
     * @param pageSize        Page size is number of records to return
     * @param expressionManager Expression manager to get all details.
     * @param batchSize       Batch size of results
     */
    public QueryPagingProvider(String vql, Map<String, Object> inputParameters, int pageSize, int batchSize, ExpressionManager expressionManager) {
        this.originalQuery = substituteParameters(vql, inputParameters);
        this.pageSize = pageSize;
        this.batchSize = batchSize;
        this.expressionManager = expressionManager;
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order the backslash added
     * before each quote would be doubled again. Example: O'Neil becomes O\'Neil and a\b becomes
     * a\\b.
     */
    private static String escapeVqlValue(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Scans the query once, left to right, and writes into a new builder, so inserted values are
     * never scanned for further placeholders. With keys "id" and "idx", ":idx" becomes the value
     * of "idx" and not the value of "id" followed by "x", because the longest key wins.
     */
    private static String substituteParameters(String vql, Map<String, Object> inputParameters) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < vql.length()) {
            String match = null;
            // The map is searched only at a colon, so a query without colons never touches
            // inputParameters; a colon that no key follows is copied unchanged.
            if (vql.charAt(i) == ':') {
                for (String key : inputParameters.keySet()) {
                    if (vql.startsWith(key, i + 1) && (match == null || key.length() > match.length())) {
                        match = key;
                    }
                }
            }
            if (match != null) {
                // Each matched value is cast to String, so values must be Strings; the index then
                // skips the colon plus the key.
                sb.append(escapeVqlValue((String) inputParameters.get(match)));
                i += match.length() + 1;
            } else {
                sb.append(vql.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    @Override
    public List<Result<InputStream, Void>> getPage(VeevaVaultConnection connection) {

        results.clear();

        if(apiString == null){

            logger.debug("VQL Query to execute :: " + originalQuery);

            try {
                // E.g. "SELECT id FROM documents" with pageSize 50 is sent as
                // q=SELECT+id+FROM+documents+LIMIT+50+OFFSET+0.
                apiString = String.format("/api/%s/query?q=%s", connection.getVersion(), URLEncoder.encode(String.format("%s LIMIT %s OFFSET 0", originalQuery, pageSize), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The first entry of the failure JSON's errors array supplies the message and,
                // through httpRequestService.getError, the error type of the thrown
                // VeevaVaultException.
                logger.error(e.getMessage(),e);
                responseJson = VeevaVaultException.getFailureResponse(e.getMessage(), e);
                throw new VeevaVaultException(String.format("An error occurred calling the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n",
                        responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                        responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
                        httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), VeevaVaultError.EXECUTION));
            }
        }

        // Fetching stops when the inherited lastPage flag is set or numberOfBatch reaches zero,
        // whichever comes first.
        if (!lastPage && numberOfBatch > 0) {

            numberOfBatch--;
            // The returned path replaces apiString, so the next call resumes from it.
            apiString = getNextPage(connection, apiString, originalQuery, results, batchSize, expressionManager);
            logger.debug("Number of Batch :: " + String.valueOf(numberOfBatch));

            return results;
        }

        return Collections.emptyList();

    }

    /**
     * No total is reported because the result count is not known before paging.
     */
    @Override
    public Optional<Integer> getTotalResults(VeevaVaultConnection connection) {
        return Optional.empty();
    }

    @Override
    public void close(VeevaVaultConnection connection) throws MuleException {
        // Clears only the buffered page and the failure JSON.
        results.clear();
        responseJson = null;
    }
}
