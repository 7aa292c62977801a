/*
 * Pages Vault document records for a Mule streaming operation. The first getPage call picks a
 * metadata path from type, subtype and classification, and passes it with documentProperties to
 * the inherited buildQuery to get a VQL query. It then appends the optional WHERE clause and turns
 * the result into a query path with LIMIT pageSize OFFSET 0. Each call, while the inherited
 * lastPage flag is false and numberOfBatch is positive, takes one batch from the counter and lets
 * getNextPage fill the shared results list and return the path for the next call. After that an
 * empty list is returned, which ends the paging.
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
 * This class is a paging provider that goes through every possible result page for Document list, by making requests to Veeva Vault until there's no
 * more data to be fetched.
 */
public class GetDocumentsPagingProvider extends VeevaVaultOperations implements PagingProvider<VeevaVaultConnection, Result<InputStream, Void>> {

    private final static Logger logger = LoggerFactory.getLogger(GetDocumentsPagingProvider.class);

    private String type;
    private String subtype;
    private String classification;
    private String whereClause;
    private  List<String> documentProperties;
    private int pageSize;
    private int batchSize;
    ExpressionManager expressionManager;
    /**
     * Null until the first getPage call, which makes it the setup marker; it then holds the
     * metadata path, next the encoded query path, and after each batch whatever getNextPage
     * returns.
     */
    private String apiString;

    /**
     * The VQL without LIMIT or OFFSET, built once and handed to getNextPage on every batch.
     */
    private String originalQuery = null;
    JSONObject responseJson = null;
    /**
     * A single list reused for every page: getPage returns this same instance and clears it at the
     * start of the next call and in close, so a page must be consumed before the next one is
     * requested.
     */
    final List<Result<InputStream, Void>> results = new ArrayList<>();

    /**
     * @param type              The type of the document to be queried
     * @param subtype           The sub type of the document to be queried.
     * @param classification    The classification of the document to be queried.
     * @param whereClause       The conditions added to the query, like id=1
     * @param documentProperties List of the document properties
     * @param pageSize          The number of records to be returned
     * @param expressionManager Expression manager to get all details.
     * @param batchSize         Batch size of results
     */
    public GetDocumentsPagingProvider(String type, String subtype, String classification, List<String> documentProperties, String whereClause, int pageSize, int batchSize, ExpressionManager expressionManager) {
        this.type = type;
        this.subtype = subtype;
        this.classification = classification;
        this.documentProperties = documentProperties;
        this.whereClause = whereClause;
        this.pageSize = pageSize;
        this.batchSize = batchSize;
        this.expressionManager = expressionManager;
    }

    @Override
    public List<Result<InputStream, Void>> getPage(VeevaVaultConnection connection) {

        results.clear();

        // The setup runs only once, so the query is built from the constructor arguments and the
        // connection version of the first call.
        if(apiString == null){
            // Subtype and classification are appended independently, e.g. type T with subtype null
            // and classification C gives .../types/T/classifications/C; without a type both are
            // ignored and the generic properties path is used.
            if (type != null) {
                apiString = String.format("/api/%s/metadata/objects/documents/types/%s", connection.getVersion(), type);

                if (subtype != null) {
                    apiString = apiString.concat(String.format("/subtypes/%s", subtype));
                }

                if (classification != null) {
                    apiString = apiString.concat(String.format("/classifications/%s", classification));
                }
            } else {
                apiString = String.format("/api/%s/metadata/objects/documents/properties", connection.getVersion());
            }
            logger.debug("Get Documents API String :: " + apiString);
            String tempQuery =  buildQuery(connection,apiString,"documents",documentProperties);

            // The clause is inserted verbatim, e.g. "SELECT id FROM documents" with "id=1" becomes
            // "SELECT id FROM documents WHERE id=1"; null adds no filter.
            if (whereClause != null) {
                originalQuery = tempQuery.concat(" WHERE ").concat(whereClause);
            }else{
                originalQuery = tempQuery;
            }
            logger.info("Query Build :: " + originalQuery);

            try{
                // URLEncoder turns spaces into '+', so "SELECT id FROM documents LIMIT 100 OFFSET
                // 0" is sent as q=SELECT+id+FROM+documents+LIMIT+100+OFFSET+0.
                apiString = String.format("/api/%s/query?q=%s", connection.getVersion(), URLEncoder.encode(String.format("%s LIMIT %s OFFSET %s", originalQuery, pageSize, 0), "UTF-8"));
            } catch (Exception e) {
                // On an encoding failure a failure JSON is built, and the first entry of its
                // errors array supplies the code and message of the thrown VeevaVaultException
                // and, through httpRequestService.getError, its error type.
                logger.error(e.getMessage(),e);
                responseJson = VeevaVaultException.getFailureResponse(e.getMessage(), e);
                throw new VeevaVaultException(String.format("An error occurred calling the Veeva Vault API. \n Error Code: %s. \n Original Error Message: %s \n",
                        responseJson.optJSONArray("errors").optJSONObject(0).optString("type"),
                        responseJson.optJSONArray("errors").optJSONObject(0).optString("message")),
                        httpRequestService.getError(responseJson.optJSONArray("errors").optJSONObject(0).optString("type"), VeevaVaultError.EXECUTION));
            }
        }

        // Each call consumes one unit of numberOfBatch, so the counter caps how many pages are
        // fetched even if lastPage stays false.
        if (!lastPage && numberOfBatch > 0) {

            numberOfBatch--;
            // Storing the returned path means the next getPage call continues from here instead of
            // restarting at OFFSET 0.
            apiString = getNextPage(connection, apiString, originalQuery, results, batchSize, expressionManager);
            logger.debug("Number of Batch :: " + String.valueOf(numberOfBatch+1));

            return results;
        }

        return Collections.emptyList();
    }

    /**
     * The total is not known in advance, so none is reported.
     */
    @Override
    public Optional<Integer> getTotalResults(VeevaVaultConnection connection) {
        return Optional.empty();
    }

    @Override
    public void close(VeevaVaultConnection connection) throws MuleException {
        // Drops the buffered page and any failure JSON; the path, the query and the counters are
        // left as they are.
        results.clear();
        responseJson = null;
    }


}
