/*
 * Tells the Mule runtime which error types core operations can raise. These are input-structure,
 * request-data, session and connectivity errors, all taken from SalesforceErrorType.
 */
package org.mule.extension.salesforce.api.error;

import static org.mule.extension.salesforce.api.error.SalesforceErrorType.CONNECTIVITY;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_REQUEST_DATA;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_SESSION;
import static org.mule.extension.salesforce.api.error.SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class CoreOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // To declare another error type for these operations, add another .add(...) call before
    // build(). The built set is immutable, so callers can't extend it later.
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(INVALID_STRUCTURE_FOR_INPUT_DATA)
        .add(INVALID_REQUEST_DATA)
        .add(INVALID_SESSION)
        .add(CONNECTIVITY)
        .build();
  }

}
