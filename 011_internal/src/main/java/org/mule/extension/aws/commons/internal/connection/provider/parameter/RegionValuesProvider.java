/*
 * Builds the selectable values offered for a parameter from the AWS SDK's region enum, one value
 * per enum constant.
 */
package org.mule.extension.aws.commons.internal.connection.provider.parameter;

import com.amazonaws.regions.Regions;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;

public class RegionValuesProvider implements ValueProvider {

  @Override
  public Set<Value> resolve() {
    // Each value's id is the enum constant name, and its label is the region description;
    // collecting into a set gives the values no defined order.
    return Stream.of(Regions.values())
        .map(region -> ValueBuilder.newValue(region.name()).withDisplayName(region.getDescription()).build())
        .collect(Collectors.toSet());
  }

}
