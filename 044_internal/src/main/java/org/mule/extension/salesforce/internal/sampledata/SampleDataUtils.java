/*
 * Looks up the Id of one existing record of a given object type for use as sample data. It runs a
 * single-record SOQL query with the configured read timeout, converts the first record to a map
 * and reads its "Id" entry. No records produces a SampleDataException.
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
import org.mule.sdk.api.data.sample.SampleDataException;

public class SampleDataUtils {

  private static final String ID_FIELD_NAME = "Id";
  /**
   * %S upper-cases the argument, so "Account" yields "select Id from ACCOUNT limit 1".
   */
  private static final String QUERY_FORMAT = "select Id from %S limit 1";
  /**
   * Empty maps mean the query runs with no bind parameters and no extra request headers.
   */
  private static final Map<String, String> PARAMETERS = Collections.emptyMap();
  private static final Map<String, Object> REQUEST_HEADERS = Collections.emptyMap();

  public static String getId(SalesforceConfiguration configuration, SalesforceConnection connection, String objectType) throws SampleDataException {
    final String salesforceQuery = String.format(QUERY_FORMAT, objectType);

    CoreService coreService = connection.getCoreService();
    FieldValueConverterService fieldValueConverterService = new FieldValueConverterServiceImpl();

    ReadTimeoutParams readTimeoutParams = new ReadTimeoutParams(configuration.getReadTimeout(), configuration.getReadTimeoutUnit());
    QueryResult queryResult = coreService.query(salesforceQuery, PARAMETERS, REQUEST_HEADERS, readTimeoutParams);

    String id;

    // A result of size zero raises NO_DATA_AVAILABLE instead of returning a null id.
    if (queryResult.getSize() > 0) {

      SObject[] records = queryResult.getRecords();

      try {
        Map<String, Object> sample = (Map) SalesforceUtils.toMap(records[0], fieldValueConverterService);
        // If the converted map has no "Id" entry, get returns null and that null is returned; a
        // non-String value causes the ClassCastException handled below.
        id = (String) sample.get(ID_FIELD_NAME);
      } catch (ClassCastException e) {
        SalesforceErrorType errorType = SalesforceErrorType.NOT_FOUND;
        throw new SampleDataException(errorType.name(), FailureCode.UNKNOWN.getName(), e);
      }
    } else {
      throw new SampleDataException("No data available", "NO_DATA_AVAILABLE");
    }

    return id;
  }
}
