/*
 * Value key that combines channel, operation and media type, so a validator looked up with a
 * freshly built key finds the one cached under an equal key.
 */
package org.mule.extension.async.apikit.internal.validation;

import java.util.Objects;

/**
 * Key of the cached payload validators: a spec channel, the operation and the payload media type.
 */
public class ValidationKey {

  private final String channel;
  private final AsyncOperation operation;
  private final String mediaType;

  public ValidationKey(String channel, AsyncOperation operation, String mediaType) {
    this.channel = channel;
    this.operation = operation;
    this.mediaType = mediaType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    ValidationKey that = (ValidationKey) o;
    // channel and mediaType may be null, and Objects.equals treats two nulls as equal. hashCode
    // below uses the same three fields, so equal keys always hash alike.
    return Objects.equals(channel, that.channel) && operation == that.operation && Objects.equals(mediaType, that.mediaType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(channel, operation, mediaType);
  }

  @Override
  public String toString() {
    return "ValidationKey [channel=" + channel + ", operation=" + operation + ", mediaType=" + mediaType + "]";
  }
}
