/*
 * Builds one Dozer Mapper and hands the same one back on every call. The XML configuration is
 * assembled as a constant string when the class loads. It declares four converters, each tied to
 * one pair of classes, and a one-way mapping that renames five properties of the SDK's
 * AttributeValue onto the model's AttributeValue. getInstance builds the mapper lazily from that
 * XML together with converter instances.
 */
package org.mule.extension.dynamodb.internal.util;

import com.github.dozermapper.core.DozerBeanMapperBuilder;
import com.github.dozermapper.core.Mapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Holds the one Dozer mapper of the connector, built on first use with its four custom converters registered for
 * every field of their class pairs.
 */
public final class DozerBeanMapperSingletonWrapper {

  private static final String API_SCALAR = "org.mule.extension.dynamodb.api.model.ScalarAttributeType";

  /**
   * Two converters both start from the model's ScalarAttributeType and differ only in class-b.
   * Which one applies therefore depends on the destination type: the SDK enum or a String.
   */
  private static final String CONVERTERS = "<mappings xmlns=\"http://dozermapper.github.io/schema/bean-mapping\""
      + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://dozermapper.github.io/schema/"
      + "bean-mapping http://dozermapper.github.io/schema/bean-mapping.xsd\"><configuration><custom-converters>"
      + converter(AttributeValueByteDozerConverter.class, "java.nio.ByteBuffer", "java.nio.ByteBuffer")
      + converter(AttributeValueMapDozerConverter.class, "java.util.Map", "java.util.Map")
      + converter(ScalarAttributeTypeDozerConverter.class, API_SCALAR,
                  "com.amazonaws.services.dynamodbv2.model.ScalarAttributeType")
      + converter(ScalarAttributeTypeToStringDozerConverter.class, API_SCALAR, "java.lang.String")
      + "</custom-converters></configuration>"
      // the SDK's upper-case attribute value properties onto the model's names
      + "<mapping type=\"one-way\"><class-a>com.amazonaws.services.dynamodbv2.model.AttributeValue</class-a><class-b>"
      + "org.mule.extension.dynamodb.api.model.AttributeValue</class-b>" + field("SS", "ss") + field("NS", "ns")
      + field("BS", "bs") + field("NULL", "nullvalue") + field("BOOL", "bool") + "</mapping></mappings>";

  /**
   * Null until the first getInstance call; every read and write of it happens under the class
   * lock.
   */
  private static Mapper instance;

  private DozerBeanMapperSingletonWrapper() {}

  /**
   * Renders one converter element. The arguments are inserted unescaped, so they must be plain
   * class names.
   */
  private static String converter(Class<?> type, String classA, String classB) {
    return "<converter type=\"" + type.getName() + "\"><class-a>" + classA + "</class-a><class-b>" + classB
        + "</class-b></converter>";
  }

  /**
   * Renders one field pair: a is the SDK property name and b is the model property name, inside
   * the one-way mapping.
   */
  private static String field(String a, String b) {
    return "<field><a>" + a + "</a><b>" + b + "</b></field>";
  }

  /**
   * Synchronized, so concurrent first calls build only one mapper; every later call still takes
   * the lock.
   */
  public static synchronized Mapper getInstance() {
    if (instance == null) {
      // The supplier returns a fresh stream over the same bytes each time Dozer asks for the
      // mapping.
      instance = DozerBeanMapperBuilder.create()
          .withXmlMapping(() -> new ByteArrayInputStream(CONVERTERS.getBytes(StandardCharsets.UTF_8)))
          .withCustomConverter(new AttributeValueByteDozerConverter())
          .withCustomConverter(new AttributeValueMapDozerConverter())
          .withCustomConverter(new ScalarAttributeTypeDozerConverter())
          .withCustomConverter(new ScalarAttributeTypeToStringDozerConverter())
          .build();
    }
    return instance;
  }
}
