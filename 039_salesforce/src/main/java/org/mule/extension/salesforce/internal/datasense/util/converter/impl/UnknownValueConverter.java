/*
 * Fallback converter for fields of unrecognised type. It expands an XmlObject into a converted map
 * and returns every other value unchanged.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import com.sforce.ws.bind.XmlObject;

import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterServiceImpl;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

/**
 * Unknown-value converter.
 */
public class UnknownValueConverter implements ValueConverter {

  @Override
  public Object convertValue(Object valueAsObject) {
    XmlObject xmlObject = valueAsObject instanceof XmlObject ? (XmlObject) valueAsObject : null;
    if (xmlObject != null) {
      // A fresh FieldValueConverterServiceImpl is created on each call to convert the nested
      // fields of the structured value.
      return SalesforceUtils.toMap(xmlObject, new FieldValueConverterServiceImpl()::convertValueForField);
    }
    return valueAsObject;
  }

}
