/*
 * Holds one DynamoDB batch write entry as two attribute maps, one for an item to put and one for a
 * key to delete. Nothing here requires exactly one of them to be set, so both, either or neither
 * may be non-null.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * DynamoDB WriteRequest object.
 */
public class WriteRequest implements Serializable {

  private Map<String, AttributeValue> putRequest;
  private Map<String, AttributeValue> deleteRequest;

  public WriteRequest() {}

  public WriteRequest(Map<String, AttributeValue> putRequest, Map<String, AttributeValue> deleteRequest) {
    this.putRequest = putRequest;
    this.deleteRequest = deleteRequest;
  }

  public Map<String, AttributeValue> getPutRequest() {
    return putRequest;
  }

  public Map<String, AttributeValue> getDeleteRequest() {
    return deleteRequest;
  }

  public void setPutRequest(Map<String, AttributeValue> putRequest) {
    this.putRequest = putRequest;
  }

  public void setDeleteRequest(Map<String, AttributeValue> deleteRequest) {
    this.deleteRequest = deleteRequest;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    WriteRequest that = (WriteRequest) o;
    // Maps compare by their key-value entries regardless of insertion order, with each value
    // compared through AttributeValue's equals; a null map only matches null.
    return Objects.equals(putRequest, that.putRequest) &&
        Objects.equals(deleteRequest, that.deleteRequest);
  }

  @Override
  public int hashCode() {
    return Objects.hash(putRequest, deleteRequest);
  }
}
