/*
 * Holds the outcome of one request within a batch, filled in through BulkItemBuilder. Its setters
 * write straight into a single item created along with the builder, and fields left unset stay
 * false or null.
 */
package org.mule.extension.microsoftdynamics365.internal.connection.dto;

import java.util.UUID;

/**
 * The outcome of one request of a batch: success, the request's payload, the status, the new record's id or the
 * failure's message and exception.
 */
public class DynamicsBulkItem<T> {

  /**
   * Defaults to false, so an item whose builder never calls setSuccessful reads as failed.
   */
  private boolean successful;
  private T payload;
  private String statusCode;
  private UUID id;
  private String message;
  private Exception exception;

  public static <T> BulkItemBuilder<T> builder() {
    return new BulkItemBuilder<>();
  }

  public boolean isSuccessful() {
    return successful;
  }

  public T getPayload() {
    return payload;
  }

  public String getStatusCode() {
    return statusCode;
  }

  public UUID getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

  public Exception getException() {
    return exception;
  }

  public static class BulkItemBuilder<T> {

    /**
     * build hands out this same instance every time. Setters called after build therefore change
     * the already built item, and one builder can never yield two separate items.
     */
    private final DynamicsBulkItem<T> item = new DynamicsBulkItem<>();

    public BulkItemBuilder<T> setSuccessful(boolean successful) {
      item.successful = successful;
      return this;
    }

    public BulkItemBuilder<T> setPayload(T payload) {
      item.payload = payload;
      return this;
    }

    public BulkItemBuilder<T> setStatusCode(String statusCode) {
      item.statusCode = statusCode;
      return this;
    }

    /**
     * Fills the id field that getId reads back.
     */
    public BulkItemBuilder<T> setRecordId(UUID id) {
      item.id = id;
      return this;
    }

    public BulkItemBuilder<T> setMessage(String message) {
      item.message = message;
      return this;
    }

    public BulkItemBuilder<T> setException(Exception exception) {
      item.exception = exception;
      return this;
    }

    public DynamicsBulkItem<T> build() {
      return item;
    }
  }
}
