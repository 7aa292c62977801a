/*
 * Pages the records of a single Vault object for a Mule streaming operation. The first getPage
 * call reads the object's metadata path through the inherited buildQuery, which builds a VQL
 * select over objectFields. It then appends the optional WHERE clause and encodes the query with
 * LIMIT pageSize OFFSET 0 into a query path. Each call, while the inherited lastPage flag is false
 * and numberOfBatch is positive, spends one batch, lets getNextPage fill the shared results list
 * and keeps the path it returns. After that an empty list is returned.
 */
package org.mule.extension.veevavault.internal.pagination;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
 * This class is a paging provider that goes through every possible result page for Vault Object list, by making requests to Veeva Vault until there's no
 * more data to be fetched.
 */
public class VaultObjectPagingProvider extends VeevaVaultOperations implements PagingProvider<VeevaVaultConnection, Result<InputStream, Void>> {

    private final static Logger logger = LoggerFactory.getLogger(VaultObjectPagingProvider.class);

    private String vaultObject;
    private List<String> objectFields;
    private String whereClause;
    private int pageSize;
    private int batchSize;
    ExpressionManager expressionManager;
    /**
     * Null until setup; then holds the encoded query path, and after each batch the path
     * getNextPage returns.
     */
    private String apiString;
    /**
     * The unpaged VQL, passed to getNextPage on every batch.
     */
    private String originalQuery = null;
    JSONObject responseJson = null;
    /**
     * A single list reused as every page: it is cleared at the start of each getPage and in close,
     * so a returned page is valid only until the next call.
     */
    final List<Result<InputStream, Void>> results = new ArrayList<>();


    /**
     * @param vaultObject       The name of the Vault object to be queried
     * @param pageSize          The number of records to be returned
     * @param whereClause       The conditions added to the query, like id=1
     * @param objectFields      List of the object fields
     * @param expressionManager Expression manager to get all details.
     * @param batchSize         Batch size for each result
     */
    public VaultObjectPagingProvider(String vaultObject, List<String> objectFields, String whereClause, int pageSize, int batchSize, ExpressionManager expressionManager) {
        this.vaultObject = vaultObject;
        this.objectFields = objectFields;
        this.whereClause = whereClause;
        this.pageSize = pageSize;
        this.batchSize = batchSize;
        this.expressionManager = expressionManager;
    }

    @Override
    public List<Result<InputStream, Void>> getPage(VeevaVaultConnection connection) {

        results.clear();

        // Setup happens once, so the query uses the connection version seen on the first call.
        if(apiString == null){
            apiString = String.format("/api/%s/metadata/vobjects/%s", connection.getVersion(), vaultObject);
            // vaultObject serves both in the metadata path and as the name handed to buildQuery
            // with the requested fields.
            String tempQuery = buildQuery(connection, apiString, vaultObject,objectFields);

            // The clause is added verbatim, e.g. "SELECT id FROM product__v" with "id=1" becomes
            // "SELECT id FROM product__v WHERE id=1"; null means no filter.
            if (whereClause != null) {
                originalQuery = tempQuery.concat(" WHERE ").concat(whereClause);
            } else {
                originalQuery = tempQuery;
            }

            logger.info("Query Build :: " + originalQuery);

            try{

                // Paging starts at OFFSET 0, and spaces become '+' in the encoded q parameter.
                apiString = String.format("/api/%s/query?q=%s", connection.getVersion(), URLEncoder.encode(String.format("%s LIMIT %s OFFSET %s", originalQuery, pageSize, 0), "UTF-8"));

            } catch (Exception e) {

                // A failure JSON is built, and its first errors entry supplies the code, the
                // message and, through httpRequestService.getError, the error type of the thrown
                // VeevaVaultException.
                logger.error(e.getMessage(),e);
                responseJson = VeevaVaultException.getFailureResponse(e.getMessage(), e);
                throw new VeevaVaultException(String.format("An error occurred calling the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n",
                        responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                        responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
                        httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), VeevaVaultError.EXECUTION));
            }
        }

        // One batch is consumed per call, so numberOfBatch limits the page count even while
        // lastPage stays false.
        if (!lastPage && numberOfBatch > 0) {

            numberOfBatch--;
            // Keeping the returned path lets the next call continue where this one stopped.
            apiString = getNextPage(connection, apiString, originalQuery, results, batchSize, expressionManager);
            logger.debug("Number of Batch :: " + String.valueOf(numberOfBatch+1));

            return results;
        }

        return Collections.emptyList();

    }

    /**
     * The total is unknown before paging, so none is reported.
     */
    @Override
    public Optional<Integer> getTotalResults(VeevaVaultConnection connection) {
        return Optional.empty();
    }

    @Override
    public void close(VeevaVaultConnection connection) throws MuleException {
        // Releases the buffered page and the failure JSON only.
        results.clear();
        responseJson = null;
    }
}
