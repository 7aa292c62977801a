package org.mule.sdk.api.values;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Stand-in for the host SDK's builder of {@link Value}s. */
public final class ValueBuilder {

  private ValueBuilder() {}

  public static Set<Value> getValuesFor(Stream<String> values) {
    return values.map(ValueBuilder::value).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private static Value value(String id) {
    return new Value() {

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
    };
  }
}
