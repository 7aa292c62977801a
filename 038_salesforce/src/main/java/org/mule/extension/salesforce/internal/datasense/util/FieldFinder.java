package org.mule.extension.salesforce.internal.datasense.util;

import com.sforce.soap.partner.Field;
import com.sforce.ws.ConnectionException;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Interface to allow fields finding of SObject.
 */
public interface FieldFinder {

  /**
   * @param className the class name of the sObject to retrieve
   * @param fieldName the name of the field to find inside the sObject
   * @return the Field instance found.
   * @throws SalesforceException if an error occurs during the descriptor retrieve.
   */
  Field find(String className, String fieldName) throws SalesforceException, ConnectionException;

}
