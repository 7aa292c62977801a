package org.mule.extension.veevavault.internal.pagination;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.mule.extension.veevavault.internal.connection.VeevaVaultConnection;
import org.mule.extension.veevavault.internal.operations.VeevaVaultOperations;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a paging provider that goes through every possible result page for GET Audit information by making requests to Veeva Vault until there's no more data to be fetched.
 */
public class GetAuditDetailsPagingProvider extends VeevaVaultOperations implements PagingProvider<VeevaVaultConnection, Result<InputStream, Void>> {

    private final static Logger logger = LoggerFactory.getLogger(GetAuditDetailsPagingProvider.class);

    private String auditType;
    private String startDate;
    private String endDate;
    private int pageSize;
    private int batchSize;
    ExpressionManager expressionManager;
    private String apiString;


    JSONObject responseJson = null;
    final List<Result<InputStream, Void>> results = new ArrayList<>();

    /**
     * @param auditType          The audit type to be queried.
     * @param pageSize           The number of records to be returned
     * @param startDate          Start of the audit interval; optional
     * @param endDate            End of the audit interval; only applied when a start date is given
     * @param expressionManager  Expression manager to get all details.
     * @param batchSize          Batch size value of results
     */
    public GetAuditDetailsPagingProvider(String auditType, String startDate, String endDate, int pageSize, int batchSize, ExpressionManager expressionManager) {
        this.auditType = auditType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.pageSize = pageSize;
        this.batchSize = batchSize;
        this.expressionManager = expressionManager;
    }

    @Override
    public List<Result<InputStream, Void>> getPage(VeevaVaultConnection connection) {

        // The same list instance is returned on every call, so clearing it here also empties the
        // page handed out on the previous call.
        results.clear();

        // Built only on the first call. Later calls reuse the URL that getNextPage returned, so
        // setting apiString back to null would restart from the first page.
        if(apiString == null){
            apiString = String.format("/api/%s/audittrail/%s", connection.getVersion(), auditType);
            // end_date is joined with "&", so it is added only after start_date has opened the
            // query string, e.g. "/api/{version}/audittrail/{auditType}?start_date=X&end_date=Y".
            // A blank start date drops both dates.
            if(!StringUtils.isBlank(startDate)){
                apiString = apiString +"?start_date="+startDate ;
                if(!StringUtils.isBlank(endDate)){
                    apiString = apiString + "&end_date="+endDate;
                }
            }
        }

        // Once lastPage is set or the batch count reaches zero, an empty list tells the Mule
        // runtime there are no more pages.
        if (!lastPage && numberOfBatch > 0) {

            numberOfBatch--;
            // Audit trail requests carry no VQL, so null is passed as the query.
            apiString = getNextPage(connection, apiString, null, results, batchSize, expressionManager);
            // Adding one back logs the count as it was before the decrement.
            logger.debug("Number of Batch :: " + String.valueOf(numberOfBatch+1));

            return results;
        }

        return Collections.emptyList();
    }

    @Override
    public Optional<Integer> getTotalResults(VeevaVaultConnection connection) {
        // The total is not known in advance, so none is reported.
        return Optional.empty();
    }

    @Override
    public void close(VeevaVaultConnection connection) throws MuleException {
        results.clear();
        responseJson = null;
    }
}
