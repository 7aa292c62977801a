package org.mule.extension.sqs.internal.util;

import java.util.Set;

import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;

import software.amazon.awssdk.regions.Region;

/**
 * Offers the ids of the regions the SDK knows, e.g. "us-east-1".
 */
public class RegionValuesProvider implements ValueProvider {

  @Override
  public Set<Value> resolve() {
    return ValueBuilder.getValuesFor(Region.regions().stream().map(Region::id).sorted());
  }
}
