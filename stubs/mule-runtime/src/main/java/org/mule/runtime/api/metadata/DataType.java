package org.mule.runtime.api.metadata;

/** Stand-in: the Java type and media type of a value. */
public class DataType {

  public static final DataType STRING = new DataType(String.class, MediaType.TEXT);
  public static final DataType OBJECT = new DataType(Object.class, MediaType.ANY);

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

  public Class<?> getType() {
    return type;
  }

  public MediaType getMediaType() {
    return mediaType;
  }
}
