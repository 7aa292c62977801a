package org.mule.extension.salesforce.internal.sampledata;

import com.google.common.collect.Lists;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.metadata.util.converter.FieldValueConverterService;
import org.mule.extension.salesforce.internal.metadata.util.converter.FieldValueConverterServiceImpl;
import org.mule.extension.salesforce.internal.service.CoreService;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.sdk.api.data.sample.SampleDataException;
import org.mule.sdk.api.data.sample.SampleDataProvider;
import org.mule.sdk.api.runtime.operation.Result;

/**
 * Salesforce SOQL SampleDataProvider, designed to return a sample based
 * on the results of the SOQL selected by the user in the query operation
 */
public class QuerySampleDataProvider  implements SampleDataProvider<List<Map<String, Object>>, Void> {

  private static final Map<String, Object>[] REST = new Map[0];
  /**
   * Keeps "select ... from <object>" and drops everything after the object name, such as WHERE,
   * ORDER BY or LIMIT. The first " from " outside parentheses followed by a token is the one kept,
   * so a subquery in the filter is dropped; where parentheses nest deeper than two levels before
   * it, the last " from " followed by a token is kept.
   */
  private static final Pattern QUERY_PATTERN = Pattern.compile("(select[\\s]+(?:[^()]|\\((?:[^()]|\\([^()]*\\))*\\))+?[\\s]+from[\\s]+[^\\s]+"
      + "|select[\\s]+.+[\\s]+from[\\s]+[^\\s]+).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  public static final String QUERY_REPLACEMENT = "$1";

  @Parameter
  private String salesforceQuery;

  @Config
  private SalesforceConfiguration configuration;

  @Connection
  private SalesforceConnection connection;

  @Override
  public String getId() {
    return this.getClass().getSimpleName();
  }

  @Override
  public Result<List<Map<String, Object>>, Void> getSample() throws SampleDataException {

    CoreService coreService = connection.getCoreService();

    // If the pattern does not match, replaceFirst leaves the query unchanged and " LIMIT 1" is
    // still appended. For example, "SELECT Id FROM Account WHERE Name = 'x'" becomes "SELECT Id
    // FROM Account LIMIT 1".
    String baseQuery = QUERY_PATTERN.matcher(this.salesforceQuery).replaceFirst(QUERY_REPLACEMENT);
    String salesforceQuery = String.format("%s LIMIT 1",baseQuery);

    QueryResult queryResult = coreService.query(salesforceQuery, Collections.emptyMap(), Collections.emptyMap(),
                                                getReadTimeoutParams());

    FieldValueConverterService fieldValueConverterService = new FieldValueConverterServiceImpl();

    Map<String, Object> sample = null;

    // An empty result throws NO_DATA_AVAILABLE, and a ClassCastException is reported as NOT_FOUND.
    if (queryResult.getSize() > 0) {

      SObject[] records = queryResult.getRecords();

      try {
        sample = (Map) SalesforceUtils.toMap(records[0], fieldValueConverterService);
      } catch (ClassCastException e) {
        SalesforceErrorType errorType = SalesforceErrorType.NOT_FOUND;
        throw new SampleDataException(errorType.name(), FailureCode.UNKNOWN.getName(), e);
      }
    } else {
      throw new SampleDataException("No data available", "NO_DATA_AVAILABLE");
    }

    // The single record is wrapped in a list to match the list output type.
    return Result.builder().output(Lists.newArrayList(sample)).build();

  }

  private ReadTimeoutParams getReadTimeoutParams() {
    return new ReadTimeoutParams(configuration.getReadTimeout(), configuration.getReadTimeoutUnit());
  }
}
