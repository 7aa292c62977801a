/*
 * Collects batch outcomes through BulkOperationResultBuilder, which appends one built item per
 * addItem call onto a list the result exposes directly.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcomes of the requests of a batch, in request order.
 */
public class DynamicsBulkResult<T> {

  private final List<DynamicsBulkItem<T>> items = new ArrayList<>();

  public static <T> BulkOperationResultBuilder<T> builder() {
    return new BulkOperationResultBuilder<>();
  }

  public List<DynamicsBulkItem<T>> getItems() {
    return items;
  }

  public static class BulkOperationResultBuilder<T> {

    private final DynamicsBulkResult<T> result = new DynamicsBulkResult<>();

    /**
     * Calls build on the given item builder, so adding the same builder twice adds the same item
     * object twice.
     */
    public BulkOperationResultBuilder<T> addItem(DynamicsBulkItem.BulkItemBuilder<T> item) {
      result.items.add(item.build());
      return this;
    }

    public DynamicsBulkResult<T> build() {
      return result;
    }
  }
}
