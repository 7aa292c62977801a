/*
 * Collects what an SFPagingDelegate needs through chained setters and assembles it in build. Each
 * setter converts its input at once and returns the builder, so calls can come in any order before
 * build: a query template and its parameters become a QueryDefinitionDTO, RequestHeaders become a
 * header map, and a command class becomes an IQueryCmd.
 */
package org.mule.extension.salesforce.internal.operation.util.builders;

import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.operation.util.SFPagingDelegate;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.QueryCmdFactory;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.dto.search.QueryDefinitionDTO;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;

public class SFPagingDelegateBuilder {

  /**
   * These stay null until their setter runs, and build passes whatever is held, null included,
   * straight to the SFPagingDelegate constructor.
   */
  private QueryDefinitionDTO queryDefinitionDTO;
  private Map<String, Object> headers;
  private IQueryCmd queryCmd;

  /**
   * Each call creates a new DTO, so a second call replaces the earlier template and parameters
   * instead of merging with them.
   */
  public SFPagingDelegateBuilder setQueryDefinition(String salesforceQuery, Map<String, String> parameters) {
    this.queryDefinitionDTO = new QueryDefinitionDTO();
    queryDefinitionDTO.setTemplate(salesforceQuery);
    queryDefinitionDTO.setParameters(parameters);

    return this;
  }

  public SFPagingDelegateBuilder setHeaders(RequestHeaders requestHeaders) {
    this.headers = OperationUtil.prepareHeaders(requestHeaders);

    return this;
  }

  public SFPagingDelegateBuilder setQueryCmd(Class iQueryCmdClass) {
    this.queryCmd = QueryCmdFactory.getCmd(iQueryCmdClass);

    return this;
  }

  /**
   * Every call builds a new custom-query BeanMapper and asks a new ServiceFactory for a
   * SearchService.
   */
  public SFPagingDelegate build() {
    BeanMapper beanMapper = MapperFactory.customQueryBased();
    SearchService searchService = new ServiceFactory().searchService(beanMapper);

    return new SFPagingDelegate(queryDefinitionDTO, headers, searchService, queryCmd);
  }
}
