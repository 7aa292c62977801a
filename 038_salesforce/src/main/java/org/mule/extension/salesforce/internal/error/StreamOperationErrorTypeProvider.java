/*
 * Declares the error types that streaming operations using this provider may raise, built as a new
 * immutable set on each call.
 */
package org.mule.extension.salesforce.internal.error;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class StreamOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes()
  {
    // Only request data, unknown and connectivity errors are declared; session and input structure
    // errors are not.
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(SalesforceErrorType.INVALID_REQUEST_DATA)
        .add(SalesforceErrorType.UNKNOWN)
        .add(SalesforceErrorType.CONNECTIVITY)
        .add(SalesforceErrorType.UNKNOWN)
        .build();
  }
}
