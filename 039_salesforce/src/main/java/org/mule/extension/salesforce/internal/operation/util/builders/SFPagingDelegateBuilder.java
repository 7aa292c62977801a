package org.mule.extension.salesforce.internal.operation.util.builders;

import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.operation.util.SFPagingDelegate;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.QueryCmdFactory;

/**
 * Paging delegate builder.
 */
public class SFPagingDelegateBuilder {

  private final SalesforceConfiguration config;
  private String salesforceQuery;
  private Map<String, String> parameters;
  private Map<String, Object> headers;
  private IQueryCmd queryCmd;

  /**
   * Just initialize the config
   *
   * @param config Configuration parameters.
   */
  public SFPagingDelegateBuilder(SalesforceConfiguration config) {
    this.config = config;
  }

  /**
   * Set the query/ queryAll definition and the its parameters
   *
   * @param salesforceQuery The query string.
   * @param parameters Any parameters to be used in the query.
   * @return itself
   */
  public SFPagingDelegateBuilder setQueryDefinition(String salesforceQuery, Map<String, String> parameters) {
    // The parameters map is stored as given and not copied here.
    this.salesforceQuery = salesforceQuery;
    this.parameters = parameters;
    return this;
  }

  /**
   * After prepare the headers (using the OperationUtil) this parameter will be stored.
   *
   * @param requestHeaders Request headers to be applied.
   * @return itself
   */
  public SFPagingDelegateBuilder setHeaders(RequestHeaders requestHeaders) {
    // After this call headers is never null. If this setter is never called, the delegate receives
    // null headers.
    headers = OperationUtil.prepareHeaders(requestHeaders);
    return this;
  }

  /**
   * Depending on the operation use either query or queryAll
   *
   * @param queryCmdClass Specific class representing what kind of query should be used.
   * @return itself
   */
  public SFPagingDelegateBuilder setQueryCmd(Class queryCmdClass) {
    // Any class other than QueryCmd or QueryAllCmd yields null, and the delegate is then built
    // without a command.
    this.queryCmd = QueryCmdFactory.getCmd(queryCmdClass);
    return this;
  }

  /**
   * Return a built(ed) object.
   *
   * @return The query paging delegate.
   */
  public SFPagingDelegate build() {
    // Fields that were never set are passed as null. No query runs until the delegate is paged.
    return new SFPagingDelegate(config, salesforceQuery, parameters, headers, queryCmd);
  }

}
