/*
 * Declares three error types for stream operations: request data, UNKNOWN and connectivity.
 * INVALID_SESSION and INVALID_STRUCTURE_FOR_INPUT_DATA are not among them.
 */
package org.mule.extension.salesforce.api.error;

import static org.mule.extension.salesforce.api.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.UNKNOWN;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class StreamOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // The built ImmutableSet can't be changed, so this list is fixed for every caller.
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(INVALID_REQUEST_DATA)
        .add(UNKNOWN)
        .add(CONNECTIVITY)
        .build();
  }
}
