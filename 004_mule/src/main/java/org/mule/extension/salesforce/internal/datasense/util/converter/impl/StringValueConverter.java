package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;

/**
 * Converter for {@code string} values. It needs to convert the input value to string.
 * <p/>
 */
public class StringValueConverter implements ValueConverter
{

    @Nullable
    @Override
    public Object convertValue(@Nullable final Object valueAsObject)
    {
        // Only null stays null. Every other value, numbers and XmlObjects included, becomes its
        // toString() text.
        return valueAsObject == null ? null : valueAsObject.toString();
    }
}
