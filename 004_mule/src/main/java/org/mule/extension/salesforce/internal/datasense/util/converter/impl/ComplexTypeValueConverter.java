package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import com.sforce.ws.bind.XmlObject;

import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterService;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;

/**
 * Converter for SOQL complex value type like has {@code MapOfFieldNamesToValues} nested object, returns map view of current {@link XmlObject}
 */
public class ComplexTypeValueConverter implements ValueConverter
{

    /**
     * Passed into SalesforceUtils.toMap with each value, so the nested fields of a complex value
     * go through the same per-type conversion.
     */
    private final FieldValueConverterService fieldValueConverterService;

    public ComplexTypeValueConverter(FieldValueConverterService fieldValueConverterService)
    {
        this.fieldValueConverterService = fieldValueConverterService;
    }

    /**
     * Converts the value returned by the Salesforce API to a suitable Salesforce Java type, based object payload, if object field
     * type is {@link org.mule.extension.salesforce.api.metadata.FieldType#COMPLEX_VALUE}, then it will discover inner nested types
     * and resolve it as map view of {@link XmlObject}
     *
     * @param valueAsObject the object to convert
     * @return the converted object value
     */
    @Nullable
    @Override
    public Object convertValue(@Nullable final Object valueAsObject)
    {
        // Anything that is not an XmlObject, null included, reaches toMap as null, so toMap alone
        // decides the result for such input.
        final XmlObject xmlObject = valueAsObject instanceof XmlObject ? (XmlObject) valueAsObject : null;

        return SalesforceUtils.toMap(xmlObject, fieldValueConverterService);

    }
}
