package org.mule.runtime.api.message;

import org.mule.runtime.api.metadata.TypedValue;

/** Stand-in: a message of the host, with its payload. */
public final class Message {

  private final TypedValue<Object> payload;

  private Message(TypedValue<Object> payload) {
    this.payload = payload;
  }

  /** A message with the given value as payload. */
  public static Message of(Object payload) {
    return builder().payload(TypedValue.of(payload)).build();
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  public <T> TypedValue<T> getPayload() {
    return (TypedValue<T>) payload;
  }

  @Override
  public String toString() {
    return "Message{payload=" + (payload == null ? null : payload.getValue()) + "}";
  }

  /** Stand-in: builds a message. */
  public static final class Builder {

    private TypedValue<Object> payload = TypedValue.of(null);

    @SuppressWarnings("unchecked")
    public Builder payload(TypedValue<?> payload) {
      this.payload = (TypedValue<Object>) payload;
      return this;
    }

    public Builder value(Object value) {
      this.payload = TypedValue.of(value);
      return this;
    }

    public Message build() {
      return new Message(payload);
    }
  }
}
