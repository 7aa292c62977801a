/*
 * Dozer converter that turns a Salesforce SObject into a Map by handing it to
 * SalesforceUtils.toMap, which passes each field value through a field value converter service.
 */
package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import com.github.dozermapper.core.DozerConverter;
import com.sforce.soap.partner.sobject.SObject;

import java.util.Map;

import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterService;
import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterServiceImpl;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class SObjectToMap extends DozerConverter<SObject, Map> {

  public SObjectToMap() {
    super(SObject.class, Map.class);
  }

  @Override
  public Map convertTo(SObject source, Map destination) {
    // A new service instance is made on every conversion, so this class keeps nothing between
    // calls.
    FieldValueConverterService fieldValueConverterService = new FieldValueConverterServiceImpl();
    return (Map) SalesforceUtils.toMap(source, fieldValueConverterService::convertValueForField);
  }

  @Override
  public SObject convertFrom(Map source, SObject destination) {
    return null;
  }
}
