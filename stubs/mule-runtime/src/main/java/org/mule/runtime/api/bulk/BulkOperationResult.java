package org.mule.runtime.api.bulk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the host's result of a bulk operation: one item per record, successful when all are. */
public class BulkOperationResult<T> implements Serializable {

  private Object id;
  private boolean successful = true;
  private final List<BulkItem<T>> items = new ArrayList<>();

  public static <T> BulkOperationResultBuilder<T> builder() {
    return new BulkOperationResultBuilder<>();
  }

  public Object getId() {
    return id;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public List<BulkItem<T>> getItems() {
    return Collections.unmodifiableList(items);
  }

  /** Builds a {@link BulkOperationResult}. */
  public static class BulkOperationResultBuilder<T> {

    private final BulkOperationResult<T> result = new BulkOperationResult<>();

    public BulkOperationResultBuilder<T> setId(Object id) {
      result.id = id;
      return this;
    }

    public BulkOperationResultBuilder<T> setSuccessful(boolean successful) {
      result.successful = successful;
      return this;
    }

    public BulkOperationResultBuilder<T> addItem(BulkItem.BulkItemBuilder<T> item) {
      return addItem(item.build());
    }

    public BulkOperationResultBuilder<T> addItem(BulkItem<T> item) {
      result.items.add(item);
      result.successful &= item.isSuccessful();
      return this;
    }

    /**
     * This returns the builder's own result, so later addItem or setSuccessful calls change a
     * result already handed out, whereas the library's builder makes a new one.
     */
    public BulkOperationResult<T> build() {
      return result;
    }
  }
}
