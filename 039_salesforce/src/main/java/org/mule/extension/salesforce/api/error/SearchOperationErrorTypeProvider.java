/*
 * Declares the five error types search operations can raise, the largest set among these
 * providers. They are input structure, request data, session, connectivity and UNKNOWN.
 */
package org.mule.extension.salesforce.api.error;

import static org.mule.extension.salesforce.api.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_SESSION;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.UNKNOWN;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class SearchOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // The order of the add calls sets the set's iteration order but doesn't change which errors
    // are declared.
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(INVALID_STRUCTURE_FOR_INPUT_DATA)
        .add(INVALID_REQUEST_DATA)
        .add(INVALID_SESSION)
        .add(CONNECTIVITY)
        .add(UNKNOWN)
        .build();
  }
}
