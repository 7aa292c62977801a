package org.mule.runtime.api.metadata;

/** Stand-in: the Java type and media type of a value. */
public class DataType {

  public static final DataType STRING = new DataType(String.class, MediaType.TEXT);
  public static final DataType OBJECT = new DataType(Object.class, MediaType.ANY);
  public static final DataType JSON_STRING = new DataType(String.class, MediaType.APPLICATION_JSON);

  private final Class<?> type;
  private final MediaType mediaType;

  private DataType(Class<?> type, MediaType mediaType) {
    this.type = type;
    this.mediaType = mediaType;
  }

  public static DataType fromType(Class<?> type) {
    return new DataType(type, MediaType.ANY);
  }

  public static DataType fromObject(Object value) {
    return new DataType(value == null ? Object.class : value.getClass(), MediaType.ANY);
  }

  public static DataType of(Class<?> type, MediaType mediaType) {
    return new DataType(type, mediaType);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Class<?> getType() {
    return type;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  /** Builds a {@link DataType}. */
  public static final class Builder {

    private Class<?> type = Object.class;
    private MediaType mediaType = MediaType.ANY;

    public Builder type(Class<?> type) {
      this.type = type;
      return this;
    }

    public Builder mediaType(MediaType mediaType) {
      this.mediaType = mediaType;
      return this;
    }

    public Builder mediaType(String mediaType) {
      this.mediaType = MediaType.parse(mediaType);
      return this;
    }

    public DataType build() {
      return new DataType(type, mediaType);
    }
  }
}
