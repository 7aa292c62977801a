/*
 * Finds a field by exact, case-sensitive name in an SObject's describe result, and throws
 * FieldNotFoundException when none matches.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import com.sforce.soap.partner.Field;
import com.sforce.ws.ConnectionException;

import java.util.Collections;
import java.util.stream.Stream;

import org.mule.extension.salesforce.internal.datasense.exception.FieldNotFoundException;
import org.mule.extension.salesforce.internal.service.MetadataService;

public class SObjectFieldFinder implements FieldFinder {

  private MetadataService metadataService;

  public SObjectFieldFinder(MetadataService metadataService) {
    this.metadataService = metadataService;
  }

  @Override
  public Field find(String className, String fieldName) throws ConnectionException {
    // Describes the SObject again on every call, so each lookup makes a MetadataService request.
    // Any connection failure propagates to the caller.
    return Stream.of(metadataService.describeSObject(className, Collections.emptyMap()).getFields())
        .filter(field -> field.getName().equals(fieldName))
        .findFirst()
        .orElseThrow(() -> new FieldNotFoundException("Unable to find field: " + fieldName + " within description of: "
            + className));
  }
}
