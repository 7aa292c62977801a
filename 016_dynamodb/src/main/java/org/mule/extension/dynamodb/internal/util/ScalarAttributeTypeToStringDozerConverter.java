/*
 * Converts the extension's scalar attribute type to and from its one-letter string form.
 */
package org.mule.extension.dynamodb.internal.util;

import com.github.dozermapper.core.DozerConverter;

import java.util.stream.Stream;

import org.mule.extension.dynamodb.api.model.ScalarAttributeType;

public class ScalarAttributeTypeToStringDozerConverter
    extends DozerConverter<ScalarAttributeType, String> {

  public ScalarAttributeTypeToStringDozerConverter() {
    super(ScalarAttributeType.class, String.class);
  }

  @Override
  public String convertTo(ScalarAttributeType source, String destination) {
    // The string form is the first letter of the type's name
    return Character.toString(source.name().charAt(0));
  }

  /**
   * Uses prefix matching, so a source of "N" returns the first declared constant starting with N.
   * A longer string matches only a constant whose name begins with that whole string, and no match
   * returns null.
   */
  @Override
  public ScalarAttributeType convertFrom(String source, ScalarAttributeType destination) {
    return Stream.of(ScalarAttributeType.values()).filter(value -> value.name().startsWith(source)).findFirst()
        .orElse(null);
  }

}
