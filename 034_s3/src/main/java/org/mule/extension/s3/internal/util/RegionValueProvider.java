/*
 * Offers every constant of the Region enum as a selectable value, using the constant's name as
 * both its id and its display name.
 */
package org.mule.extension.s3.internal.util;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.s3.api.model.Region;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

public class RegionValueProvider implements ValueProvider {

  @Override
  public Set<Value> resolve() throws ValueResolvingException {
    // Collecting to a set means the returned values carry no guaranteed order, unlike the array
    // from Region.values().
    return Stream
        .of(Region.values())
        .map(regionEndpoint -> ValueBuilder
            .newValue(regionEndpoint.name())
            .withDisplayName(regionEndpoint.name())
            .build())
        .collect(Collectors.toSet());
  }

}
