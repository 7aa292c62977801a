package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;

/**
 * Converter for {@code boolean} values. It needs to convert the input string value to and boolean value.
 * <p/>
 */
public class BooleanValueConverter implements ValueConverter
{
    @Nullable
    @Override
    public Object convertValue(@Nullable final Object valueAsObject)
    {
        final String valueAsString = valueAsObject != null ? valueAsObject.toString() : null;
        // Null and empty text yield null rather than false. Any text other than "true", ignoring
        // case, becomes false, so "yes" gives false.
        return StringUtils.isEmpty(valueAsString) ? null : Boolean.valueOf(valueAsString);
    }
}
