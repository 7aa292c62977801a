package org.mule.runtime.extension.api.values;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.runtime.api.value.Value;

/** Stand-in: builds {@link Value}s. */
public final class ValueBuilder {

  private final String id;
  private String displayName;

  private ValueBuilder(String id) {
    this.id = id;
    this.displayName = id;
  }

  public static ValueBuilder newValue(String id) {
    return new ValueBuilder(id);
  }

  public static Set<Value> getValuesFor(String... values) {
    return getValuesFor(Arrays.asList(values));
  }

  public static Set<Value> getValuesFor(Collection<String> values) {
    return values.stream().map(v -> newValue(v).build()).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  public static Set<Value> getValuesFor(java.util.stream.Stream<String> values) {
    return values.map(v -> newValue(v).build()).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  public ValueBuilder withDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public Value build() {
    String valueId = id;
    String name = displayName;
    return new Value() {

      public String getId() {
        return valueId;
      }

      public String getDisplayName() {
        return name;
      }

      public Set<Value> getChilds() {
        return Collections.emptySet();
      }

      public Optional<String> getPartName() {
        return Optional.empty();
      }

      @Override
      public String toString() {
        return valueId;
      }
    };
  }
}
