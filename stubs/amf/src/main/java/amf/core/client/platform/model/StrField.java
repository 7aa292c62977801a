package amf.core.client.platform.model;

import java.util.Objects;

/** Stand-in for the model library's string field. */
public class StrField {

  private final String value;

  public StrField(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  public boolean isNull() {
    return value == null;
  }

  public boolean nonNull() {
    return value != null;
  }

  public boolean is(String other) {
    return Objects.equals(value, other);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
