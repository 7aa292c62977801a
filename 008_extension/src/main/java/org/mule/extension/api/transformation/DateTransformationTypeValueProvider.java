/*
 * Offers the label of every DateTransformType constant as the selectable values for a parameter,
 * and reports a fixed ID to the runtime.
 */
package org.mule.extension.api.transformation;

import java.util.Arrays;
import java.util.Set;

import org.mule.sdk.api.values.Value;
import org.mule.sdk.api.values.ValueBuilder;
import org.mule.sdk.api.values.ValueProvider;

/**
 * Value provider for {@link DateTransformType}
 *
 */
public class DateTransformationTypeValueProvider implements ValueProvider {

  static final String ID = "DateTransformationTypeValueProvider";

  @Override
  public Set<Value> resolve() {
    // Values are the labels, so the selected string is, for example, "String" rather than STRING.
    return ValueBuilder
        .getValuesFor(Arrays.stream(DateTransformType.values()).map(DateTransformType::getStringValue));
  }

  @Override
  public String getId() {
    return ID;
  }
}
