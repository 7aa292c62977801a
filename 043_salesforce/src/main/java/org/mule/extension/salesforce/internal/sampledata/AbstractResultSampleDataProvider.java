/*
 * Fetches one record id of the configured object type for use as sample data. It formats a
 * single-row query, runs it through the connection's core service with the configuration's read
 * timeout and no parameters or headers, then converts the first record to a map and returns its
 * "Id" entry. An empty result, or a record whose map or id has an unexpected type, raises a
 * SampleDataException.
 */
package org.mule.extension.salesforce.internal.sampledata;

import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.Collections;
import java.util.Map;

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

public class AbstractResultSampleDataProvider {

  @Parameter
  private String objectType;

  @Config
  private SalesforceConfiguration configuration;

  @Connection
  private SalesforceConnection connection;

  private static final String ID_FIELD_NAME = "Id";
  /**
   * The %S conversion upper-cases the argument, so objectType "account" yields "select Id from
   * ACCOUNT limit 1".
   */
  private static final String QUERY_FORMAT = "select Id from %S limit 1";

  /**
   * Immutable empty maps, shared by every call, since the sample query binds no parameters and
   * sends no extra headers.
   */
  private static final Map<String, String> PARAMETERS = Collections.emptyMap();
  private static final Map<String, Object> REQUEST_HEADERS = Collections.emptyMap();

  public String getSampleId() throws SampleDataException {

    String salesforceQuery = String.format(QUERY_FORMAT, objectType);
    CoreService coreService = connection.getCoreService();
    FieldValueConverterService fieldValueConverterService = new FieldValueConverterServiceImpl();
    // Built from the configuration on each call; there is no per-call override here.
    ReadTimeoutParams readTimeoutParams = new ReadTimeoutParams(configuration.getReadTimeout(), configuration.getReadTimeoutUnit());
    QueryResult queryResult = coreService.query(salesforceQuery, PARAMETERS, REQUEST_HEADERS, readTimeoutParams);

    if (queryResult.getSize() > 0) {
      SObject[] records = queryResult.getRecords();
      try {
        // A ClassCastException from this cast or the String cast below is reported as NOT_FOUND
        // with an UNKNOWN failure code.
        Map<String, Object> sample = (Map<String, Object>) SalesforceUtils.toMap(records[0], fieldValueConverterService);
        return (String) sample.get(ID_FIELD_NAME);
      } catch (ClassCastException e) {
        throw new SampleDataException(SalesforceErrorType.NOT_FOUND.name(), FailureCode.UNKNOWN.getName(), e);
      }
    } else {
      // Reached when the query returns no rows, for example when the object type has no records.
      throw new SampleDataException("No data available", "NO_DATA_AVAILABLE");
    }
  }
}
