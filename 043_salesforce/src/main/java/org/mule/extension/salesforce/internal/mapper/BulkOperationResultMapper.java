package org.mule.extension.salesforce.internal.mapper;

import java.util.List;

import org.mule.extension.salesforce.api.core.Error;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkOperationResult;

/**
 * Wraps per-record results in a {@link BulkOperationResult}: one item per record, in order, carrying the record's id, the
 * result as payload and, for a failed record, the message and status code of its first error.
 */
public class BulkOperationResultMapper<T extends Result> {

  public BulkOperationResult<T> map(List<T> results) {
    BulkOperationResult.BulkOperationResultBuilder<T> builder = BulkOperationResult.builder();
    for (T result : results) {
      BulkItem.BulkItemBuilder<T> item = BulkItem.<T>builder()
          .setRecordId(result.getId())
          .setSuccessful(result.isSuccess())
          .setPayload(result);
      if (result.getErrors() != null && !result.getErrors().isEmpty()) {
        Error error = result.getErrors().get(0);
        item.setMessage(error.getMessage())
            .setStatusCode(error.getStatusCode())
            .setException(new SalesforceException(String.format("%s %s", error.getMessage(), error.getStatusCode())));
      }
      builder.addItem(item);
    }
    return builder.build();
  }
}
