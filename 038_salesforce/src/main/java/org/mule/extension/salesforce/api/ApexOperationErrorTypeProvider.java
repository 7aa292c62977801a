/*
 * Declares the fixed set of error types an Apex operation may raise. getErrorTypes builds a new
 * immutable set of five SalesforceErrorType constants on each call, and the Mule runtime reads
 * that set when it builds the operation's error model.
 */
package org.mule.extension.salesforce.api;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ApexOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA)
        .add(SalesforceErrorType.INVALID_REQUEST_DATA)
        .add(SalesforceErrorType.INVALID_SESSION)
        .add(SalesforceErrorType.CONNECTIVITY)
        .add(SalesforceErrorType.UNKNOWN)
        .build();
  }
}
