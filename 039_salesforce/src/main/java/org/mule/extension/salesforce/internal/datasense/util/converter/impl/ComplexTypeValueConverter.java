/*
 * Turns a structured XML value into a map whose entries are converted field by field through the
 * shared converter service. This allows nested complex values to be handled recursively.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter.impl;

import com.sforce.ws.bind.XmlObject;

import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterService;
import org.mule.extension.salesforce.internal.datasense.util.converter.ValueConverter;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

/**
 * Complex-type value converter.
 */
public class ComplexTypeValueConverter implements ValueConverter {

  /**
   * Decides how each child field inside the structured value is converted.
   */
  private final FieldValueConverterService fieldValueConverterService;

  public ComplexTypeValueConverter(FieldValueConverterService fieldValueConverterService) {
    this.fieldValueConverterService = fieldValueConverterService;
  }

  @Override
  public Object convertValue(Object valueAsObject) {
    // Any input that is not an XmlObject is passed on as null rather than rejected here.
    XmlObject xmlObject = valueAsObject instanceof XmlObject ? (XmlObject) valueAsObject : null;
    return SalesforceUtils.toMap(xmlObject, fieldValueConverterService::convertValueForField);
  }

}
