/*
 * Wraps the successful-record results of a bulk job in a BulkOperationResult, marking each mapped
 * element successful and taking its id from JobSuccessfulRecordResult. An empty input list is the
 * only case that yields a failed item, which carries a message and no payload.
 */
package org.mule.extension.salesforce.internal.mapping;

import java.util.List;

import org.mule.commons.atlantic.execution.parser.Parser;
import org.mule.extension.salesforce.api.bulk.JobSuccessfulRecordResult;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;

public class JobSuccessfulRecordOperationResultMapper<FROM, TO> implements Parser<List<FROM>, BulkOperationResult<TO>> {

  private final Class<TO> clazz;
  private final BeanMapper beanMapper;

  public JobSuccessfulRecordOperationResultMapper(Class<TO> clazz) {
    this(clazz, MapperFactory.dozerMapper());
  }

  public JobSuccessfulRecordOperationResultMapper(Class<TO> clazz, BeanMapper beanMapper) {
    this.clazz = clazz;
    this.beanMapper = beanMapper;
  }

  @Override
  public BulkOperationResult<TO> apply(List<FROM> results) throws Throwable {
    BulkOperationResult.BulkOperationResultBuilder<TO> builder = BulkOperationResult.builder();

    // Callers therefore see an empty list of successes as one unsuccessful item rather than zero
    // items.
    if (results.isEmpty()) {
      BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
      bulkItemBuilder.setSuccessful(false);
      bulkItemBuilder.setMessage("No items were processed");

      builder.addItem(bulkItemBuilder);
    } else {

      results.stream().forEach(salesforceResult -> {
        TO result = beanMapper.map(salesforceResult, clazz);
        // This cast throws ClassCastException unless TO is JobSuccessfulRecordResult or a subtype;
        // unlike the failed-record mapper, no error message is read.
        JobSuccessfulRecordResult bulkJobResult = (JobSuccessfulRecordResult) result;

        BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();

        // Every item here comes from a successful-record result, whether created or updated
        bulkItemBuilder.setSuccessful(true);

        bulkItemBuilder.setRecordId(bulkJobResult.getId());
        bulkItemBuilder.setPayload(result);

        builder.addItem(bulkItemBuilder);
      });
    }

    return builder.build();
  }
}
