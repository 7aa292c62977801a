package org.mule.runtime.api.bulk;

import java.io.Serializable;
import java.util.Optional;

/** Stand-in for the host's result of one item of a bulk operation. */
public class BulkItem<T> implements Serializable {

  private Object id;
  private boolean successful;
  private String message;
  private String statusCode;
  private Exception exception;
  private T payload;

  public static <T> BulkItemBuilder<T> builder() {
    return new BulkItemBuilder<>();
  }

  public Object getId() {
    return id;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public String getMessage() {
    return message;
  }

  public String getStatusCode() {
    return statusCode;
  }

  /** Not part of the printed form: the message and status code tell the failure. */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public Optional<Exception> getException() {
    return Optional.ofNullable(exception);
  }

  public T getPayload() {
    return payload;
  }

  /** Builds a {@link BulkItem}. */
  public static class BulkItemBuilder<T> {

    private final BulkItem<T> item = new BulkItem<>();

    public BulkItemBuilder<T> setRecordId(Object id) {
      item.id = id;
      return this;
    }

    public BulkItemBuilder<T> setSuccessful(boolean successful) {
      item.successful = successful;
      return this;
    }

    public BulkItemBuilder<T> setMessage(String message) {
      item.message = message;
      return this;
    }

    public BulkItemBuilder<T> setStatusCode(String statusCode) {
      item.statusCode = statusCode;
      return this;
    }

    public BulkItemBuilder<T> setException(Exception exception) {
      item.exception = exception;
      return this;
    }

    public BulkItemBuilder<T> setPayload(T payload) {
      item.payload = payload;
      return this;
    }

    /**
     * This returns the builder's own item rather than a copy, so setter calls made after build
     * still change items already handed out, whereas the library's builder makes a new item.
     */
    public BulkItem<T> build() {
      return item;
    }
  }
}
