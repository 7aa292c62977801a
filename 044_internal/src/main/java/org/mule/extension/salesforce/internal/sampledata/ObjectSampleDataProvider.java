/*
 * Builds a sample record for the query operation from live data. It describes the chosen object to
 * list all its field names, queries one record that selects every one of those fields, and
 * converts that first record into a map. Both remote calls use the configured read timeout. An
 * object with no records yields a SampleDataException.
 */
package org.mule.extension.salesforce.internal.sampledata;

import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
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
 * Salesforce SObject SampleDataProvider, designed to return a sample based
 * on an object selected by the user in the query operation
 */
public class ObjectSampleDataProvider implements SampleDataProvider<Map<String, Object>, Serializable> {

  @Parameter
  private String objectType;

  @Config
  private SalesforceConfiguration configuration;

  @Connection
  private SalesforceConnection connection;

  @Override
  public String getId() {
    return this.getClass().getSimpleName();
  }

  @Override
  public Result<Map<String, Object>, Serializable> getSample() throws SampleDataException {

    CoreService coreService = connection.getCoreService();

    // Describes the object before querying, so two remote calls are made for each sample.
    final String salesforceQuery = createQuery();

    QueryResult queryResult = coreService.query(salesforceQuery, Collections.emptyMap(), Collections.emptyMap(),
                                                getReadTimeoutParams());

    FieldValueConverterService fieldValueConverterService = new FieldValueConverterServiceImpl();

    Map<String, Object> sample = null;

    // Only the first record is used; the query is limited to one record anyway.
    if (queryResult.getSize() > 0) {

      SObject[] records = queryResult.getRecords();

      try {
        // The converted record is cast as a raw Map; a ClassCastException is reported as a
        // NOT_FOUND error name with an UNKNOWN failure code.
        sample = (Map) SalesforceUtils.toMap(records[0], fieldValueConverterService);
      } catch (ClassCastException e) {
        SalesforceErrorType errorType = SalesforceErrorType.NOT_FOUND;
        throw new SampleDataException(errorType.name(), FailureCode.UNKNOWN.getName(), e);
      }
    } else {
      // No records is reported with the NO_DATA_AVAILABLE code rather than returning an empty
      // sample.
      throw new SampleDataException("No data available", "NO_DATA_AVAILABLE");
    }

    return Result.<Map<String, Object>, Serializable>builder().output(sample).build();
  }

  /**
   * Built fresh from the configuration on each call, so a changed timeout setting applies to the
   * next sample.
   */
  private ReadTimeoutParams getReadTimeoutParams() {
    return new ReadTimeoutParams(configuration.getReadTimeout(), configuration.getReadTimeoutUnit());
  }

  /**
   * Example: fields Id and Name on Account give "select Id,Name from Account limit 1".
   */
  private String createQuery() {
    final String fields = String.join(",", getFields());
    final StringBuilder queryBuilder = new StringBuilder()
        .append("select ").append(fields)
        .append(" from ").append(objectType)
        .append(" limit 1");

    return queryBuilder.toString();
  }

  /**
   * Every field name reported by describe is included, in the order describe returns them.
   */
  private List<String> getFields() {

    DescribeSObjectResult describeSObjectResult = connection.getMetadataService()
        .describeSObject(objectType, Collections.emptyMap(), getReadTimeoutParams());

    return describeSObjectResult.getFields().stream()
        .map(DescribeSObjectResult.Field::getName)
        .collect(Collectors.toList());
  }
}
