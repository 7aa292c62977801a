/*
 * Lists every RegionEndpoint constant as a selectable value for the region parameter.
 */
package org.mule.extension.aws.commons.internal.connection.provider.parameter;

import static org.mule.runtime.extension.api.values.ValueBuilder.newValue;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

public class RegionValuesProvider implements ValueProvider {

  @Override
  public Set<Value> resolve() throws ValueResolvingException {
    // The id is the constant name, which connect passes to RegionEndpoint.valueOf, while users see
    // its toString form; the set keeps no order.
    return Stream
        .of(RegionEndpoint.values())
        .map(regionEndpoint -> newValue(regionEndpoint.name())
            .withDisplayName(regionEndpoint.toString())
            .build())
        .collect(Collectors.toSet());
  }
}
