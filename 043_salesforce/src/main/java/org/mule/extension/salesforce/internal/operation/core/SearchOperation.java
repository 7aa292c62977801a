package org.mule.extension.salesforce.internal.operation.core;

import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.search.SearchResult;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.metadata.SOSLMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.Query;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.display.Text;
import org.mule.runtime.extension.api.dsql.QueryTranslator;
import org.mule.runtime.extension.api.metadata.NullQueryMetadataResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations that relate to the Search API capability from Salesforce. To
 * understand what Salesforce SOSL offers, refer to the Salesforce <A
 * href="http://www.salesforce.com/us/developer/docs/soql_sosl/">SOQL
 * documentation</A>.
 *
 */
@Throws(CoreOperationErrorTypeProvider.class)
public class SearchOperation {

  private final static Logger logger = LoggerFactory.getLogger(SearchOperation.class);

  /**
   * Use the Search API to retrieve records from queries. Unlike a SearchQuery, which searches one object, you use this to search
   * multiple objects.
   * 
   * @param searchString SOSL search string to execute, specific to the Search API.
   * @param parameters Key-Value parameters to the SOSL string.
   * @param requestHeaders Request header parameters.
   * @param readTimeout Sets the maximum time to wait for a response from the target server.
   * @return A {@link SearchResult}.
   */
  @Query(entityResolver = NullQueryMetadataResolver.class, nativeOutputResolver = SOSLMetadataResolver.class,
      translator = QueryTranslator.class)
  public SearchResult search(@Connection SalesforceConnection connection,
                             @Text @MetadataKeyId String searchString,
                             @Content(primary = true) @NullSafe @Optional Map<String, String> parameters,
                             @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                             @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // The guard only saves formatting. The arguments are already-built objects, and SLF4J renders
    // them only at debug level.
    if (logger.isDebugEnabled()) {
      logger.debug(
                   "Search operation was called with the following search string: {}; parameters: {} and request headers: {}",
                   searchString, parameters, requestHeaders);
    }
    // Unlike query, this returns one SearchResult fetched during this call rather than a pager.
    // That is why the connection is injected directly and the whole result is held at once.
    // NullQueryMetadataResolver and the base QueryTranslator give no entity metadata; only the
    // native SOSL output type comes from SOSLMetadataResolver. The class-level @Throws covers this
    // method. Because parameters is @NullSafe, it is never null here.
    return connection.getCoreService().search(searchString, parameters, OperationUtil.prepareHeaders(requestHeaders),
                                              readTimeout);
  }
}
