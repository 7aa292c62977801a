package org.mule.sdk.api.values;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Stand-in for the host SDK's builder of {@link Value}s. */
public final class ValueBuilder {

  private ValueBuilder() {}

  public static Set<Value> getValuesFor(Stream<String> values) {
    return values.map(BuiltValue::new).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /** A value whose display name is its id. */
  public static final class BuiltValue implements Value {

    private final String id;

    BuiltValue(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }

    public String getDisplayName() {
      return id;
    }

    @Override
    public String toString() {
      return id;
    }
  }
}
