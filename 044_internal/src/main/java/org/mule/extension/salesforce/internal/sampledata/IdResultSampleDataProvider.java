/*
 * Builds sample output for an operation that returns an id. It reads the Id of one existing record
 * of the chosen object type through SampleDataUtils.getId and wraps it in a SimpleResult map. The
 * three fields are injected before getSample runs.
 */
package org.mule.extension.salesforce.internal.sampledata;

import java.io.Serializable;
import java.util.Map;

import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.operation.citizen.SimpleResult;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.sdk.api.data.sample.SampleDataException;
import org.mule.sdk.api.data.sample.SampleDataProvider;
import org.mule.sdk.api.runtime.operation.Result;

public class IdResultSampleDataProvider implements SampleDataProvider<Map<String, Object>, Serializable> {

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

    // Throws SampleDataException when the object has no records, so no sample is built.
    String id = SampleDataUtils.getId(configuration, connection, objectType);

    SimpleResult simpleResult = new SimpleResult(id);
    return Result.builder().output(simpleResult.toMap()).build();
  }
}
