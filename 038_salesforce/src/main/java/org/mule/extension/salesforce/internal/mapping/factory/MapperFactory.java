/*
 * Builds the connector's object mappers. A Dozer mapper is configured once, when the class loads,
 * from an inline XML document that registers the custom converters; it is then wrapped in a
 * DozerMapper and shared by every caller of dozerMapper(). The two other factory methods return a
 * new ObjectMap or FindDuplicatesResultMapper on each call.
 */
package org.mule.extension.salesforce.internal.mapping.factory;

import com.github.dozermapper.core.DozerBeanMapperBuilder;
import com.github.dozermapper.core.Mapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.custom.FindDuplicatesResultMapper;
import org.mule.extension.salesforce.internal.mapping.dozer.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.object.ObjectMap;

public class MapperFactory {

  /**
   * Registers six converter entries, each tying a converter class to a class-a and class-b pair;
   * GregorianCalendarToLocalDateTime is listed twice with the pair swapped. Class names here are
   * plain strings, so a renamed or moved converter is only caught when Dozer reads this XML.
   */
  private static final String DOZER_CONFIG_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<mappings xmlns=\"http://dozermapper.github.io/schema/bean-mapping\"\n"
      + "          xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
      + "          xsi:schemaLocation=\"http://dozermapper.github.io/schema/bean-mapping http://dozermapper.github.io/schema/bean-mapping.xsd\">\n"
      + "    <configuration>\n"
      + "        <custom-converters>\n"
      + "            <converter\n"
      + "                    type="
      + "\"org.mule.extension.salesforce.internal.mapping.dozer.converter.SalesforceFieldTypeToDescribeSObjectFieldType\">\n"
      + "                <class-a>com.sforce.soap.partner.FieldType</class-a>\n"
      + "                <class-b>org.mule.extension.salesforce.api.metadata.DescribeSObject.Field.FieldType</class-b>\n"
      + "            </converter>\n"
      + "            <converter\n"
      + "                    type="
      + "\"org.mule.extension.salesforce.internal.mapping.dozer.converter.GregorianCalendarToLocalDateTime\">\n"
      + "                <class-a>java.util.GregorianCalendar</class-a>\n"
      + "                <class-b>java.time.LocalDateTime</class-b>\n"
      + "            </converter>\n"
      + "            <converter\n"
      + "                    type="
      + "\"org.mule.extension.salesforce.internal.mapping.dozer.converter.GregorianCalendarToLocalDateTime\">\n"
      + "                <class-a>java.time.LocalDateTime</class-a>\n"
      + "                <class-b>java.util.GregorianCalendar</class-b>\n"
      + "            </converter>\n"
      + "            <converter\n"
      + "                    type="
      + "\"org.mule.extension.salesforce.internal.mapping.dozer.converter.LocalDateTimeToLocalDateTime\">\n"
      + "                <class-a>java.time.LocalDateTime</class-a>\n"
      + "                <class-b>java.time.LocalDateTime</class-b>\n"
      + "            </converter>\n"
      + "            <converter type="
      + "\"org.mule.extension.salesforce.internal.mapping.dozer.converter.LocalDateTimeToCalendar\">\n"
      + "                <class-a>java.time.LocalDateTime</class-a>\n"
      + "                <class-b>java.util.Calendar</class-b>\n"
      + "            </converter>\n"
      + "            <converter type=\"org.mule.extension.salesforce.internal.mapping.dozer.converter.SObjectToMap\">\n"
      + "                <class-a>com.sforce.soap.partner.sobject.SObject</class-a>\n"
      + "                <class-b>java.util.Map</class-b>\n" + "            </converter>\n" + "        </custom-converters>\n"
      + "    </configuration>\n" + "</mappings>";

  /// Dozer
  private static final Mapper DOZER_BEAN_MAPPER;
  /**
   * Both this field and DOZER_BEAN_MAPPER are assigned exactly once in the static block below, and
   * every caller of dozerMapper() shares the result.
   */
  private static final BeanMapper DOZER_MAPPER;

  static {
    DozerBeanMapperBuilder builder = DozerBeanMapperBuilder.create();
    // Each get() returns a fresh stream over the UTF-8 bytes of the XML, so the builder can read
    // the mapping as often as it asks without meeting an exhausted stream.
    Supplier<InputStream> streamSupplier = () -> {
      return new ByteArrayInputStream(DOZER_CONFIG_XML.getBytes(StandardCharsets.UTF_8));
    };
    builder.withXmlMapping(streamSupplier);
    // If building throws, class initialization fails with ExceptionInInitializerError, and any
    // later use of MapperFactory gets NoClassDefFoundError.
    DOZER_BEAN_MAPPER = builder.build();
    DOZER_MAPPER = new DozerMapper(DOZER_BEAN_MAPPER);
  }

  /**
   * Private so the class is used only through its static methods.
   */
  private MapperFactory() {
    super();
  }

  /**
   * Returns the same shared instance on every call.
   */
  public static BeanMapper dozerMapper() {
    return DOZER_MAPPER;
  }

  /**
   * Unlike dozerMapper(), returns a new mapper on each call.
   */
  public static BeanMapper objectMapperBased() {
    return new ObjectMap();
  }

  /**
   * Also a new instance per call.
   */
  public static BeanMapper findDuplicatesResultMapperBased() {
    return new FindDuplicatesResultMapper();
  }
}
