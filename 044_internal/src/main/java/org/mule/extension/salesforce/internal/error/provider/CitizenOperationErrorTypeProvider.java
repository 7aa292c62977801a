/*
 * Declares, as a fixed immutable set, the eight Salesforce error types that operations bound to
 * this provider can raise, so they are exposed to Mule error handling.
 */
package org.mule.extension.salesforce.internal.error.provider;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Defines the list of errors that citizen operations will need to deal with.
 */
public class CitizenOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // ImmutableSet keeps insertion order and drops duplicates; adding or removing an entry here
    // changes the error types declared for every operation using this provider.
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(SalesforceErrorType.INVALID_INPUT)
        .add(SalesforceErrorType.NOT_FOUND)
        .add(SalesforceErrorType.CONNECTIVITY)
        .add(SalesforceErrorType.LIMIT_EXCEEDED)
        .add(SalesforceErrorType.INVALID_RESPONSE)
        .add(SalesforceErrorType.MUTUAL_AUTHENTICATION_FAILED)
        .add(SalesforceErrorType.TIMEOUT)
        .add(SalesforceErrorType.FAULTY_RESPONSE)
        .build();
  }
}
