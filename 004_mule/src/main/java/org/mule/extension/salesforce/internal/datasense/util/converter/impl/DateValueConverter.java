/*
 * Turns a value's string form into a Calendar by parsing it as an ISO-8601 date with Joda-Time.
 * Any IllegalArgumentException or NullPointerException from parsing is logged at debug level and
 * the method returns null rather than throwing.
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
 * Converter for {@code date} values. It needs to convert the input string value to {@link java.util.Calendar}.
 * <p/>
 */
public class DateValueConverter implements ValueConverter
{

    private static final Logger logger = LoggerFactory.getLogger(DateValueConverter.class);
    /**
     * Parses date strings such as "2015-03-04"; the formatter is immutable and thread-safe, so one
     * shared instance serves every call.
     */
    private static final DateTimeFormatter DATE_PARSER = ISODateTimeFormat.dateParser();

    @Nullable
    @Override
    public Object convertValue(@Nullable final Object valueAsObject)
    {
        final String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
        Calendar convertedValue = null;
        try
        {
            // toGregorianCalendar converts the parsed Joda DateTime, so the Calendar returned is a
            // GregorianCalendar.
            convertedValue = DATE_PARSER.parseDateTime(valueAsString).toGregorianCalendar();
        }
        catch (IllegalArgumentException e)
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
