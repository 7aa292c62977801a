package org.mule.sdk.api.runtime.operation;

import java.util.Optional;

import org.mule.runtime.api.metadata.MediaType;

/** Stand-in for the SDK's operation output with attributes. */
public class Result<T, A> {

  private T output;
  private A attributes;
  private MediaType mediaType;

  public static <T, A> Builder<T, A> builder() {
    return new Builder<>();
  }

  public T getOutput() {
    return output;
  }

  public Optional<A> getAttributes() {
    return Optional.ofNullable(attributes);
  }

  public Optional<MediaType> getMediaType() {
    return Optional.ofNullable(mediaType);
  }

  /** Builds a {@link Result}. */
  public static class Builder<T, A> {

    private final Result<T, A> result = new Result<>();

    public Builder<T, A> output(T output) {
      result.output = output;
      return this;
    }

    public Builder<T, A> attributes(A attributes) {
      result.attributes = attributes;
      return this;
    }

    public Builder<T, A> mediaType(MediaType mediaType) {
      result.mediaType = mediaType;
      return this;
    }

    public Result<T, A> build() {
      return result;
    }
  }
}
