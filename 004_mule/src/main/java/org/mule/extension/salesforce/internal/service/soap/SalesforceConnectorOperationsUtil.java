/*
 * Turns an array of SOAP SObjects into one flat list of field maps, converting each field value
 * through a single FieldValueConverterService shared by the whole array.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterService;
import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterServiceImpl;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class SalesforceConnectorOperationsUtil {

  /**
   * Returns an empty list for an empty array. A converted object that is a List contributes all of
   * its maps, a Map contributes itself, and any other result is dropped.
   */
  public static List<Map<String, Object>> convertSObjectsToListOfMap(SObject[] sObjects) {
    List<Map<String, Object>> result = new ArrayList<>();
    if (sObjects.length > 0) {
      FieldValueConverterService fieldValueConverterService = new FieldValueConverterServiceImpl();
      for (SObject sObject : sObjects) {
        Object transformedData = SalesforceUtils.toMap(sObject, fieldValueConverterService::convertValueForField);
        if (transformedData instanceof Map) {
          result.add((Map<String, Object>) transformedData);
        } else if (transformedData instanceof List) {
          result.addAll((List<Map<String, Object>>) transformedData);
        }
      }
    }
    return result;
  }
}
