/*
 * Lists the values offered for an external ID field of one sObject type. It describes the object
 * through the connection, keeps only the fields the describe result flags as ID lookups, and
 * returns each field name as a value whose display name is that same name.
 */
package org.mule.extension.salesforce.internal.metadata.provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.MetadataServiceImpl;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

public class ExternalFieldNameValueProvider implements ValueProvider {

  @Parameter
  String objectType;

  @Connection
  ForceWSCConnection connection;

  @Override
  public Set<Value> resolve() throws ValueResolvingException {

    MetadataService service = new MetadataServiceImpl(connection);
    DescribeSObjectResult result =
        service.describeSObject(objectType, Collections.emptyMap(), new ReadTimeoutParams(0, TimeUnit.SECONDS));
    List<DescribeSObjectResult.Field> objectFields = result.getFields();
    // A HashSet holds the values, so duplicates collapse and the order of the describe result's
    // fields is not kept.
    Set<Value> values = new HashSet<>();

    for (DescribeSObjectResult.Field field : objectFields) {
      // Only ID lookup fields qualify. For example, fields Id, Name and Ext__c, where only Id and
      // Ext__c are ID lookups, give two values.
      if (field.isIdLookup()) {
        values.add(ValueBuilder.newValue(field.getName()).withDisplayName(field.getName()).build());
      }
    }

    return values;
  }
}
