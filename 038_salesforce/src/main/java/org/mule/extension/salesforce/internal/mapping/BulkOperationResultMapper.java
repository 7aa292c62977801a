/*
 * Converts per-record results into a BulkOperationResult: each raw element is mapped into TO, read
 * as a Result for its success flag and id, and when errors were reported, the first one supplies
 * the item's message, status code and exception.
 */
package org.mule.extension.salesforce.internal.mapping;

import java.util.List;

import org.mule.commons.atlantic.execution.parser.Parser;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;

public class BulkOperationResultMapper<FROM, TO> implements Parser<List<FROM>, BulkOperationResult<TO>> {

  private final Class<TO> clazz;
  private final BeanMapper beanMapper;

  public BulkOperationResultMapper(Class<TO> clazz) {
    this(clazz, MapperFactory.dozerMapper());
  }

  public BulkOperationResultMapper(Class<TO> clazz, BeanMapper beanMapper) {
    this.clazz = clazz;
    this.beanMapper = beanMapper;
  }

  @Override
  public BulkOperationResult<TO> apply(List<FROM> results) throws Throwable {
    BulkOperationResult.BulkOperationResultBuilder<TO> builder = BulkOperationResult.builder();

    // Empty input gives one failed item carrying a message, never an empty result.
    if (results.isEmpty()) {
      BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
      bulkItemBuilder.setSuccessful(false);
      bulkItemBuilder.setMessage("No items were processed");

      builder.addItem(bulkItemBuilder);
    }
    else {
      results.stream().forEach(salesforceResult -> {
        TO result = beanMapper.map(salesforceResult, clazz);

        BulkItem.BulkItemBuilder<TO> bulkItemBuilder = BulkItem.builder();
        // TO must be Result or a subtype, since success, id and errors are all read through casts.
        bulkItemBuilder.setSuccessful(((Result) result).isSuccess());

        bulkItemBuilder.setRecordId(((Result) result).getId());
        bulkItemBuilder.setPayload(result);

        // Only the first error is reported; later ones remain only in the payload. A null or empty
        // error list leaves the message, status code and exception unset.
        if(((Result) result).getErrors() != null && !((Result) result).getErrors().isEmpty()) {
          String errorMessage = ((org.mule.extension.salesforce.api.core.Error) ((Result) result).getErrors().get(0)).getMessage();
          bulkItemBuilder.setMessage(errorMessage);

          String errorStatusCode = ((org.mule.extension.salesforce.api.core.Error) ((Result) result).getErrors().get(0)).getStatusCode();
          bulkItemBuilder.setStatusCode(errorStatusCode);

          // For example, message "bad field" with status code "INVALID_FIELD" gives the exception
          // text "bad field INVALID_FIELD".
          bulkItemBuilder.setException(new SalesforceException(String.format("%s %s", errorMessage, errorStatusCode)));
        }

        builder.addItem(bulkItemBuilder);
      });
    }

    return builder.build();
  }
}
