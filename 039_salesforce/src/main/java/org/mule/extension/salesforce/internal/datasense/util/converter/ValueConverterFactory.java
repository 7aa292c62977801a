/*
 * Creates the value converters, one kind per field data type, handing back a new instance on every
 * call. None of the created converters keeps state except the complex-type one, which holds the
 * field converter service given to it. That service must be supplied by the caller so nested
 * values of a complex field are converted by the same rules as top-level fields. The unknown-value
 * converter, by contrast, builds its own service instance each time it meets a structured value.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter;

import org.mule.extension.salesforce.internal.datasense.util.converter.impl.Base64ValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.BooleanValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.ComplexTypeValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.DateTimeValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.DateValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.DoubleValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.IntegerValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.StringValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.UnknownValueConverter;

/**
 * Factory which has the responsibility of creating {@link ValueConverter}.
 */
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

  public Base64ValueConverter createBase64ValueConverter() {
    return new Base64ValueConverter();
  }

  public UnknownValueConverter createUnknownValueConverter() {
    return new UnknownValueConverter();
  }

  /**
   * The service passed here is stored in the converter and used for every child field of the
   * structured value it later receives.
   */
  public ComplexTypeValueConverter createComplexTypeValueConverter(FieldValueConverterService fieldValueConverterService) {
    return new ComplexTypeValueConverter(fieldValueConverterService);
  }
}
