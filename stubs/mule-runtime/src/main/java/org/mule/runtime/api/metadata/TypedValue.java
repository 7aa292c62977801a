package org.mule.runtime.api.metadata;

import java.util.OptionalLong;

/** Stand-in: a value with its data type. */
public final class TypedValue<T> {

  private final T value;
  private final DataType dataType;
  private final OptionalLong length;

  public TypedValue(T value, DataType dataType) {
    this(value, dataType, OptionalLong.empty());
  }

  public TypedValue(T value, DataType dataType, OptionalLong length) {
    this.value = value;
    this.dataType = dataType == null ? DataType.fromObject(value) : dataType;
    this.length = length;
  }

  public static <T> TypedValue<T> of(T value) {
    return new TypedValue<>(value, DataType.fromObject(value));
  }

  public static <T> T unwrap(Object value) {
    return (T) (value instanceof TypedValue ? ((TypedValue<?>) value).getValue() : value);
  }

  public T getValue() {
    return value;
  }

  public DataType getDataType() {
    return dataType;
  }

  public OptionalLong getByteLength() {
    return length;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
