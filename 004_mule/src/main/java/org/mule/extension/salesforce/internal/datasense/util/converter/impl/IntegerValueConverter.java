/*
 * Parses a value's string form into a decimal Integer. Anything Integer.valueOf rejects is logged
 * at debug level and the method returns null rather than throwing.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for {@code integer} values. It needs to convert the input string value to and integer value.
 * <p/>
 */
public class IntegerValueConverter implements ValueConverter
{

    private static final Logger logger = LoggerFactory.getLogger(IntegerValueConverter.class);

    @Nullable
    @Override
    public Object convertValue(@Nullable Object valueAsObject)
    {
        final String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
        Integer convertedValue = null;
        try
        {
            // Only whole numbers within the int range parse: "42" gives 42, but "4.2", " 42" and
            // "2147483648" each throw NumberFormatException and end as null. A null string also
            // throws NumberFormatException here.
            convertedValue = Integer.valueOf(valueAsString);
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
