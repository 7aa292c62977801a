/*
 * Turns a list of raw batch results into a BulkOperationResult, mapping each element into TO with
 * the BeanMapper and treating it as successful only when it is not a partial result. The items
 * carry no record id.
 */
package org.mule.extension.salesforce.internal.mapping;

import java.util.List;

import org.mule.commons.atlantic.execution.parser.Parser;
import org.mule.extension.salesforce.api.bulk.BatchResult;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;

public class BatchResultOperationResultMapper<FROM, TO> implements Parser<List<FROM>, BulkOperationResult<TO>> {

  private final Class<TO> clazz;
  private final BeanMapper beanMapper;

  public BatchResultOperationResultMapper(Class<TO> clazz) {
    this(clazz, MapperFactory.dozerMapper());
  }

  public BatchResultOperationResultMapper(Class<TO> clazz, BeanMapper beanMapper) {
    this.clazz = clazz;
    this.beanMapper = beanMapper;
  }

  @Override
  public BulkOperationResult<TO> apply(List<FROM> results) throws Throwable {
    BulkOperationResult.BulkOperationResultBuilder<TO> builder = BulkOperationResult.builder();

    // An empty list produces one unsuccessful item with a message instead of an empty result.
    if (results.isEmpty()) {
      BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
      bulkItemBuilder.setSuccessful(false);
      bulkItemBuilder.setMessage("No items were processed");

      builder.addItem(bulkItemBuilder);
    } else {
      results.stream().forEach(operationResult -> {
        TO result = beanMapper.map(operationResult, clazz);
        // TO must be BatchResult or a subtype for this cast to succeed.
        BatchResult batchOperationResult = (BatchResult) result;

        BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
        // A partial result marks the item failed; a full one marks it successful.
        bulkItemBuilder.setSuccessful(!batchOperationResult.isPartialResult());
        bulkItemBuilder.setPayload(result);

        builder.addItem(bulkItemBuilder);
      });
    }

    return builder.build();
  }
}
