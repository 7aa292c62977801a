package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import com.google.common.base.Charsets;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;

/**
 * Converter for {@code base64} values. It needs to convert the input string value to and array of bytes.
 * <p/>
 */
public class Base64ValueConverter implements ValueConverter
{

    @Nullable
    @Override
    public Object convertValue(@Nullable Object valueAsObject)
    {
        // Null yields null. Otherwise the text's UTF-8 bytes are decoded, so any non-null value
        // becomes a byte array.
        final String base64String = valueAsObject != null ? valueAsObject.toString() : null;
        return base64String == null ? null : Base64.decodeBase64(base64String.getBytes(Charsets.UTF_8));
    }
}
