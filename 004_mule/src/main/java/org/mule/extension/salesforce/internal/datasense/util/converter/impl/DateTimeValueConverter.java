/*
 * Turns a value's string form into a Calendar by parsing it as an ISO-8601 date-time with
 * Joda-Time. When parsing throws IllegalArgumentException or NullPointerException, the value is
 * logged at debug level and the method returns null, so callers must read null as "no usable
 * value".
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import java.util.Calendar;

import org.jetbrains.annotations.Nullable;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for {@code datetime} values. It needs to convert the input string value to {@link java.util.Calendar}.
 * <p/>
 */
public class DateTimeValueConverter implements ValueConverter
{

    private static final Logger logger = LoggerFactory.getLogger(DateTimeValueConverter.class);
    /**
     * Joda-Time formatters are immutable and thread-safe, so one shared parser serves every call.
     */
    private static final DateTimeFormatter DATE_TIME_PARSER = ISODateTimeFormat.dateTimeParser();

    @Nullable
    @Override
    public Object convertValue(@Nullable Object valueAsObject)
    {
        final String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
        Calendar convertedValue = null;
        try
        {
            convertedValue = DATE_TIME_PARSER.parseDateTime(valueAsString).toGregorianCalendar();
        }
        catch (IllegalArgumentException e)
        {
            // For example, "not-a-date" makes Joda throw IllegalArgumentException, and the method
            // returns null.
            logger.debug("Invalid value to be converted: {}", valueAsString, e);
        }
        catch (NullPointerException e)
        {
            logger.debug("Invalid value to be converted: {}", valueAsString, e);
        }
        return convertedValue;
    }
}
