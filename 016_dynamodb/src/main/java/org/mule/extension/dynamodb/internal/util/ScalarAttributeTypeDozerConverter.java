/*
 * Converts between the extension's scalar attribute type enum and the AWS SDK enum. It relies on
 * each SDK constant's name being the first letter of the matching extension constant's name.
 */
package org.mule.extension.dynamodb.internal.util;

import com.github.dozermapper.core.DozerConverter;

import java.util.stream.Stream;

import org.mule.extension.dynamodb.api.model.ScalarAttributeType;

public class ScalarAttributeTypeDozerConverter
    extends DozerConverter<ScalarAttributeType, com.amazonaws.services.dynamodbv2.model.ScalarAttributeType> {

  public ScalarAttributeTypeDozerConverter() {
    super(ScalarAttributeType.class, com.amazonaws.services.dynamodbv2.model.ScalarAttributeType.class);
  }

  /**
   * A null source throws NullPointerException. valueOf throws IllegalArgumentException if the
   * first letter is not the name of an SDK constant.
   */
  @Override
  public com.amazonaws.services.dynamodbv2.model.ScalarAttributeType convertTo(ScalarAttributeType source,
                                                                               com.amazonaws.services.dynamodbv2.model.ScalarAttributeType destination) {
    // The SDK type's name is the first letter of this type's name
    return com.amazonaws.services.dynamodbv2.model.ScalarAttributeType
        .valueOf(Character.toString(source.name().charAt(0)));
  }

  @Override
  public ScalarAttributeType convertFrom(com.amazonaws.services.dynamodbv2.model.ScalarAttributeType source,
                                         ScalarAttributeType destination) {

    // The constants are scanned in declaration order, and the first one whose name starts with the
    // SDK name wins. So if two constants share a first letter, the earlier one is chosen. Null is
    // returned when nothing matches.
    return Stream.of(ScalarAttributeType.values()).filter(value -> value.name().startsWith(source.name())).findFirst()
        .orElse(null);
  }

}
