/*
 * Declares the error types for metadata operations: request data, session, connectivity and
 * UNKNOWN. Unlike the core provider, it leaves out INVALID_STRUCTURE_FOR_INPUT_DATA.
 */
package org.mule.extension.salesforce.api.error;

import static org.mule.extension.salesforce.api.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_SESSION;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.UNKNOWN;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class MetadataOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // UNKNOWN has MuleErrors.ANY as its parent in SalesforceErrorType, so a handler that catches
    // ANY also catches it.
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(INVALID_REQUEST_DATA)
        .add(INVALID_SESSION)
        .add(CONNECTIVITY)
        .add(UNKNOWN)
        .build();
  }
}
