package org.mule.runtime.extension.api.runtime.operation;

import java.util.Optional;
import java.util.OptionalLong;

import org.mule.runtime.api.metadata.MediaType;

/** Stand-in: an operation's output with its attributes and media types. */
public class Result<T, A> {

  private T output;
  private A attributes;
  private MediaType mediaType;
  private MediaType attributesMediaType;
  private Long length;

  public static <T, A> Builder<T, A> builder() {
    return new Builder<>();
  }

  public static <T, A> Builder<T, A> builder(Result<T, A> prototype) {
    Builder<T, A> builder = new Builder<>();
    builder.result.output = prototype.output;
    builder.result.attributes = prototype.attributes;
    builder.result.mediaType = prototype.mediaType;
    builder.result.attributesMediaType = prototype.attributesMediaType;
    builder.result.length = prototype.length;
    return builder;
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

  public Optional<MediaType> getAttributesMediaType() {
    return Optional.ofNullable(attributesMediaType);
  }

  public OptionalLong getByteLength() {
    return length == null ? OptionalLong.empty() : OptionalLong.of(length);
  }

  public Builder<T, A> copy() {
    return builder(this);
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

    public Builder<T, A> attributesMediaType(MediaType mediaType) {
      result.attributesMediaType = mediaType;
      return this;
    }

    public Builder<T, A> length(long length) {
      result.length = length;
      return this;
    }

    public <O extends T, B extends A> Result<O, B> build() {
      return (Result<O, B>) result;
    }
  }
}
