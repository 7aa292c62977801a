/*
 * Converts a list of raw batch-status objects into a BulkOperationResult, mapping each through the
 * BeanMapper into TO and judging success from its state and failure count. The other result
 * mappers here share this shape and differ only in how they set success.
 */
package org.mule.extension.salesforce.internal.mapping;

import java.util.List;

import org.mule.commons.atlantic.execution.parser.Parser;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.BatchStateEnum;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;

public class BatchInfoOperationResultMapper<FROM, TO> implements Parser<List<FROM>, BulkOperationResult<TO>> {

  private final Class<TO> clazz;
  private final BeanMapper beanMapper;

  public BatchInfoOperationResultMapper(Class<TO> clazz) {
    // Uses the BeanMapper that MapperFactory.dozerMapper() returns.
    this(clazz, MapperFactory.dozerMapper());
  }

  public BatchInfoOperationResultMapper(Class<TO> clazz, BeanMapper beanMapper) {
    this.clazz = clazz;
    this.beanMapper = beanMapper;
  }

  @Override
  public BulkOperationResult<TO> apply(List<FROM> results) throws Throwable {
    BulkOperationResult.BulkOperationResultBuilder<TO> builder = BulkOperationResult.builder();

    // Empty input still yields one item, unsuccessful and carrying a message, so callers never get
    // an empty result.
    if (results.isEmpty()) {
      BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
      bulkItemBuilder.setSuccessful(false);
      bulkItemBuilder.setMessage("No items were processed");

      builder.addItem(bulkItemBuilder);
    } else {

      results.stream().forEach(salesforceResult -> {
        TO result = beanMapper.map(salesforceResult, clazz);
        // The cast requires TO to be BatchInfo or a subtype; otherwise a ClassCastException is
        // thrown.
        BatchInfo batchInfo = (BatchInfo) result;

        BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
        // For example, a Completed batch with 0 failed records succeeds, while one with 2
        // failures, or in any other state, does not.
        bulkItemBuilder.setSuccessful(batchInfo.getNumberRecordsFailed() == 0 &&
                                      batchInfo.getState().equals(BatchStateEnum.Completed));

        bulkItemBuilder.setRecordId(((BatchInfo) result).getId());
        bulkItemBuilder.setPayload(result);

        builder.addItem(bulkItemBuilder);
      });
    }

    return builder.build();
  }
}
