/*
 * Handles values of no otherwise known type: an XmlObject is turned into a map by
 * SalesforceUtils.toMap, and anything else, null included, passes through unchanged.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import com.sforce.ws.bind.XmlObject;

import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterServiceImpl;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;

/**
 * Converter for unknown type of values, e.g. SOQL custom related objects.
 */
public class UnknownValueConverter implements ValueConverter
{

    @Nullable
    @Override
    public Object convertValue(@Nullable Object valueAsObject)
    {
        final XmlObject xmlObject = valueAsObject instanceof XmlObject ? (XmlObject) valueAsObject : null;

        if(xmlObject != null){
            // A new FieldValueConverterServiceImpl is built on every call, unlike
            // ComplexTypeValueConverter, which uses a service given to its constructor.
            return SalesforceUtils.toMap(xmlObject, new FieldValueConverterServiceImpl());
        }else {
            return valueAsObject;
        }

    }
}
