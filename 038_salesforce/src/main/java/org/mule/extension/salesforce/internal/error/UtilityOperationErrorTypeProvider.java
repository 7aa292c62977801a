/*
 * Declares the error types that utility operations using this provider may raise, built as a new
 * immutable set on each call.
 */
package org.mule.extension.salesforce.internal.error;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class UtilityOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes()
  {
    // Same five types as the core provider: input structure, request data, session, connectivity
    // and unknown.
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA)
        .add(SalesforceErrorType.INVALID_REQUEST_DATA)
        .add(SalesforceErrorType.INVALID_SESSION)
        .add(SalesforceErrorType.CONNECTIVITY)
        .add(SalesforceErrorType.UNKNOWN)
        .build();
  }
}
