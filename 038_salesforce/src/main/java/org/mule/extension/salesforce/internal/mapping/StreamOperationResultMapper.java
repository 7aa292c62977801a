/*
 * Wraps a list of already-built objects in a BulkOperationResult without passing them through the
 * BeanMapper: each element becomes the payload of one item and is successful when non-null. An
 * empty list yields a single failed item with a message.
 */
package org.mule.extension.salesforce.internal.mapping;

import java.util.List;

import org.mule.commons.atlantic.execution.parser.Parser;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;

public class StreamOperationResultMapper<FROM, TO> implements Parser<List<FROM>, BulkOperationResult<TO>> {

  private final Class<TO> clazz;
  private final BeanMapper beanMapper;

  public StreamOperationResultMapper(Class<TO> clazz) {
    this(clazz, MapperFactory.dozerMapper());
  }

  public StreamOperationResultMapper(Class<TO> clazz, BeanMapper beanMapper) {
    this.clazz = clazz;
    this.beanMapper = beanMapper;
  }

  @Override
  public BulkOperationResult<TO> apply(List<FROM> results) throws Throwable {
    BulkOperationResult.BulkOperationResultBuilder<TO> builder = BulkOperationResult.builder();

    if (results.isEmpty()) {
      BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
      bulkItemBuilder.setSuccessful(false);
      bulkItemBuilder.setMessage("No items were processed");

      builder.addItem(bulkItemBuilder);
    }
    else {
      results.stream().forEach(salesforceResult -> {
        BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
        // For example, a list of two objects and one null gives three items, the last unsuccessful
        // with a null payload.
        bulkItemBuilder.setSuccessful(salesforceResult != null);

        // Because of erasure, this cast is not checked here; a wrong element type shows up only
        // where the payload is used.
        bulkItemBuilder.setPayload((TO) salesforceResult);

        builder.addItem(bulkItemBuilder);
      });
    }

    return builder.build();
  }
}
