/*
 * Builds the mappers that convert between Salesforce client objects and the connector's own types.
 * A single Dozer engine is configured once, when the class loads, from an inline XML document that
 * registers custom converters, and its wrapper is then shared by every caller of dozerMapper. The
 * other two factory methods create a fresh mapper on each call. dispose tears down the shared
 * Dozer engine.
 */
package org.mule.extension.salesforce.internal.mapping.factory;

import java.io.ByteArrayInputStream;

import org.dozer.DozerBeanMapper;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.custom.FindDuplicatesResultMapper;
import org.mule.extension.salesforce.internal.mapping.dozer.DozerMapper;
import org.mule.extension.salesforce.internal.mapping.object.ObjectMap;

public class MapperFactory {

  /**
   * Dozer mapping document read at class load. It declares no field mappings, only custom
   * converters keyed by source and target class: the Salesforce field type enum to the
   * describe-result field type, GregorianCalendar to and from LocalDateTime (one converter class
   * serves both directions), LocalDateTime to LocalDateTime, and LocalDateTime to Calendar.
   */
  private static final String DOZER_CONFIG_XML =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
          "<mappings xmlns=\"http://dozer.sourceforge.net\"\n" +
          "          xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
          "          xsi:schemaLocation=\"http://dozer.sourceforge.net\n" +
          "          http://dozer.sourceforge.net/schema/beanmapping.xsd\">\n" +
          "\n" +
          "    <configuration>\n" +
          "        <custom-converters>\n" +
          "            <converter type=\"org.mule.extension.salesforce.internal.mapping.dozer.converter.SalesforceFieldTypeToDescribeSObjectFieldType\">\n"
          +
          "                <class-a>com.sforce.soap.partner.FieldType</class-a>\n" +
          "                <class-b>org.mule.extension.salesforce.api.metadata.DescribeSObject.Field.FieldType</class-b>\n" +
          "            </converter>\n" +
          "            <converter type=\"org.mule.extension.salesforce.internal.mapping.dozer.converter.GregorianCalendarToLocalDateTime\">\n"
          +
          "                <class-a>java.util.GregorianCalendar</class-a>\n" +
          "                <class-b>java.time.LocalDateTime</class-b>\n" +
          "            </converter>\n" +
          "            <converter type=\"org.mule.extension.salesforce.internal.mapping.dozer.converter.GregorianCalendarToLocalDateTime\">\n"
          +
          "                <class-a>java.time.LocalDateTime</class-a>\n" +
          "                <class-b>java.util.GregorianCalendar</class-b>\n" +
          "            </converter>\n" +
          "            <converter type=\"org.mule.extension.salesforce.internal.mapping.dozer.converter.LocalDateTimeToLocalDateTime\">\n"
          +
          "                <class-a>java.time.LocalDateTime</class-a>\n" +
          "                <class-b>java.time.LocalDateTime</class-b>\n" +
          "            </converter>\n" +
          "            <converter type=\"org.mule.extension.salesforce.internal.mapping.dozer.converter.LocalDateTimeToCalendar\">\n"
          +
          "                <class-a>java.time.LocalDateTime</class-a>\n" +
          "                <class-b>java.util.Calendar</class-b>\n" +
          "            </converter>\n" +
          "        </custom-converters>\n" +
          "    </configuration>\n" +
          "\n" +
          "</mappings>";
  private MapperFactory() {
    // Prevent instantiation
  }

  private static final DozerBeanMapper DOZER_BEAN_MAPPER;
  private static final BeanMapper DOZER_MAPPER;

  static {
    // The wrapper is built only after addMapping has registered the converters, so DOZER_MAPPER
    // never refers to an unconfigured engine.
    DOZER_BEAN_MAPPER = new DozerBeanMapper();
    DOZER_BEAN_MAPPER.addMapping(new ByteArrayInputStream(DOZER_CONFIG_XML.getBytes()));
    DOZER_MAPPER = new DozerMapper(DOZER_BEAN_MAPPER);
  }

  /**
   * Returns the same shared instance on every call.
   */
  public static BeanMapper dozerMapper() {
    return DOZER_MAPPER;
  }

  /**
   * Unlike dozerMapper, each call returns a new ObjectMap, as findDuplicatesResultMapperBased does
   * with its own mapper.
   */
  public static BeanMapper objectMapperBased() {
    return new ObjectMap();
  }

  public static BeanMapper findDuplicatesResultMapperBased() {
    return new FindDuplicatesResultMapper();
  }

  /**
   * Destroys the shared Dozer engine. Both static fields are final and are never rebuilt, so after
   * this call dozerMapper still returns the wrapper around the destroyed engine.
   */
  public static void dispose() {
    DOZER_BEAN_MAPPER.destroy();
  }
}
