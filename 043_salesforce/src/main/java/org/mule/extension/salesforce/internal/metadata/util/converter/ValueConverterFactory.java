/*
 * Hands out converters, one factory method per converter type, and builds a new instance on every
 * call, so no two callers share a converter object. Only the complex-type converter takes an
 * argument: the FieldValueConverterService passed in, which goes straight to its constructor.
 * Holding no state, one factory can serve any number of callers.
 */
package org.mule.extension.salesforce.internal.metadata.util.converter;

import org.mule.extension.salesforce.internal.metadata.util.converter.impl.Base64ValueConverter;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.BooleanValueConverter;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.ComplexTypeValueConverter;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.DateTimeValueConverter;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.DateValueConverter;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.DoubleValueConverter;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.IntegerValueConverter;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.StringValueConverter;
import org.mule.extension.salesforce.internal.metadata.util.converter.impl.UnknownValueConverter;

public class ValueConverterFactory {

  public StringValueConverter createStringValueConverter() {
    return new StringValueConverter();
  }

  public DoubleValueConverter createDoubleValueConverter() {
    return new DoubleValueConverter();
  }

  public IntegerValueConverter createIntegerValueConverter() {
    return new IntegerValueConverter();
  }

  public DateValueConverter createDateValueConverter() {
    return new DateValueConverter();
  }

  public DateTimeValueConverter createDateTimeValueConverter() {
    return new DateTimeValueConverter();
  }

  public BooleanValueConverter createBooleanValueConverter() {
    return new BooleanValueConverter();
  }

  /**
   * This is the same converter type that FieldValueConverterServiceImpl falls back to for an
   * Attachment Body field that has no registered converter.
   */
  public Base64ValueConverter createBase64ValueConverter() {
    return new Base64ValueConverter();
  }

  /**
   * FieldValueConverterServiceImpl also uses this type as its fallback for every other
   * unregistered field.
   */
  public UnknownValueConverter createUnknownValueConverter() {
    return new UnknownValueConverter();
  }

  /**
   * The service is handed to the new converter unchanged, with no null check here.
   */
  public ComplexTypeValueConverter createComplexTypeValueConverter(FieldValueConverterService fieldValueConverterService) {
    return new ComplexTypeValueConverter(fieldValueConverterService);
  }

}
