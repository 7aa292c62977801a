/*
 * Parses a value's string form into a Double. Text that cannot be parsed, and null input, are
 * logged at debug level and yield null.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for {@code double} values. It needs to convert the input string value to and double value.
 * <p/>
 */
public class DoubleValueConverter implements ValueConverter
{

    private static final Logger logger = LoggerFactory.getLogger(DoubleValueConverter.class);

    @Nullable
    @Override
    public Object convertValue(@Nullable Object valueAsObject)
    {
        final String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
        Double convertedValue = null;
        try
        {
            // Double.valueOf trims surrounding whitespace and accepts exponents, so " 1e3 " gives
            // 1000.0, while "12,5" throws NumberFormatException and ends as null. A null string
            // makes it throw NullPointerException, caught below.
            convertedValue = Double.valueOf(valueAsString);
        }
        catch (NumberFormatException e)
        {
            logger.debug("Invalid value to be converted: {}", valueAsString, e);
        }
        catch (NullPointerException e)
        {
            logger.debug("Invalid value to be converted: {}", valueAsString, e);
        }
        return convertedValue;
    }
}
