/*
 * Wraps the failed-record results of a bulk job in a BulkOperationResult, mapping each raw element
 * into TO and reading it as JobFailedRecordResults for its id and error message. Every item is
 * marked unsuccessful, and an empty list becomes one failed item with a message.
 */
package org.mule.extension.salesforce.internal.mapping;

import java.util.List;

import org.mule.commons.atlantic.execution.parser.Parser;
import org.mule.extension.salesforce.api.bulk.JobFailedRecordResults;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;

public class JobFailedRecordOperationResultMapper<FROM, TO> implements Parser<List<FROM>, BulkOperationResult<TO>> {

  private final Class<TO> clazz;
  private final BeanMapper beanMapper;

  public JobFailedRecordOperationResultMapper(Class<TO> clazz) {
    this(clazz, MapperFactory.dozerMapper());
  }

  public JobFailedRecordOperationResultMapper(Class<TO> clazz, BeanMapper beanMapper) {
    this.clazz = clazz;
    this.beanMapper = beanMapper;
  }

  @Override
  public BulkOperationResult<TO> apply(List<FROM> results) throws Throwable {
    BulkOperationResult.BulkOperationResultBuilder<TO> builder = BulkOperationResult.builder();

    // This placeholder item gets no record id or payload.
    if (results.isEmpty()) {
      BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
      bulkItemBuilder.setSuccessful(false);
      bulkItemBuilder.setMessage("No items were processed");

      builder.addItem(bulkItemBuilder);
    } else {

      results.stream().forEach(salesforceResult -> {
        TO result = beanMapper.map(salesforceResult, clazz);
        // The cast requires TO to be JobFailedRecordResults or a subtype.
        JobFailedRecordResults bulkJobResult = (JobFailedRecordResults) result;

        BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();

        // Every item mapped here is a failed record result, so none counts as successful
        bulkItemBuilder.setSuccessful(false);

        bulkItemBuilder.setRecordId(bulkJobResult.getId());
        bulkItemBuilder.setPayload(result);

        // A null error message leaves the item's message unset, so only the id and payload
        // describe that record.
        if (bulkJobResult.getErrorMessage() != null) {
          bulkItemBuilder.setMessage(bulkJobResult.getErrorMessage());
        }

        builder.addItem(bulkItemBuilder);
      });
    }

    return builder.build();
  }
}
