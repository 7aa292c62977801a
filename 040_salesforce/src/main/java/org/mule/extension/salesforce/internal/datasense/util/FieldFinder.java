/*
 * Looks up one field's description by sObject name and field name, possibly throwing
 * SalesforceException.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

public interface FieldFinder {

  DescribeSObjectDTO.FieldDTO find(String sObjectName, String fieldName) throws SalesforceException;

}
