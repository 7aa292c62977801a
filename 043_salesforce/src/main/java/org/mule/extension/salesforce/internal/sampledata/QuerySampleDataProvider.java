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
 * Builds sample output by running a trimmed copy of the user's query that returns at most one
 * record.
 */
public class QuerySampleDataProvider implements SampleDataProvider<List<Map<String, Object>>, Void> {

  /**
   * Case-insensitive and spanning lines. Group 1 ends at the first "from" outside parentheses
   * followed by whitespace and a token, so subqueries in the field list or filter are skipped.
   * Where parentheses nest deeper than two levels before that "from", group 1 ends at the last
   * "from" followed by whitespace and a token instead.
   */
  private static final Pattern QUERY_PATTERN =
      Pattern.compile("(select[\\s]+(?:[^()]|\\((?:[^()]|\\([^()]*\\))*\\))+?[\\s]+from[\\s]+[^\\s]+"
                      + "|select[\\s]+.+[\\s]+from[\\s]+[^\\s]+).*",
                      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  public static final String QUERY_REPLACEMENT = "$1";

  @Parameter
  private String salesforceQuery;

  @Config
  private SalesforceConfiguration configuration;

  @Connection
  private SalesforceConnection connection;

  @Override
  public String getId() {
    // The simple class name is the provider id, so renaming the class changes the id.
    return getClass().getSimpleName();
  }

  @Override
  public Result<List<Map<String, Object>>, Void> getSample() throws SampleDataException {

    CoreService coreService = connection.getCoreService();

    // remove where, limit, etc. as just want to get the field layout... and then insert the limit.
    String baseQuery = QUERY_PATTERN.matcher(salesforceQuery).replaceFirst(QUERY_REPLACEMENT);
    // "SELECT Id, Name FROM Account WHERE Name = 'x' LIMIT 10" becomes "SELECT Id, Name FROM
    // Account LIMIT 1". A query the pattern does not match keeps its text and just gets " LIMIT 1"
    // appended.
    String sfdcQuery = String.format("%s LIMIT 1", baseQuery);

    QueryResult queryResult = coreService.query(sfdcQuery, Collections.emptyMap(), Collections.emptyMap(), getReadTimeoutParams());

    // An empty result throws NO_DATA_AVAILABLE, so an object without records yields no sample.
    if (queryResult.getSize() > 0) {
      SObject[] records = queryResult.getRecords();
      try {
        // Only the first record is converted. A non-Map result surfaces as a ClassCastException
        // below.
        Map<String, Object> sample = (Map<String, Object>) SalesforceUtils.toMap(records[0], new FieldValueConverterServiceImpl());

        // The sample is a one-element list holding that record.
        return Result.<List<Map<String, Object>>, Void>builder()
            .output(Lists.newArrayList(sample))
            .build();

      } catch (ClassCastException e) {
        throw new SampleDataException(SalesforceErrorType.NOT_FOUND.name(), FailureCode.UNKNOWN.getName(), e);
      }
    } else {
      throw new SampleDataException("No data available", "NO_DATA_AVAILABLE");
    }
  }

  private ReadTimeoutParams getReadTimeoutParams() {
    return new ReadTimeoutParams(configuration.getReadTimeout(), configuration.getReadTimeoutUnit());
  }
}
