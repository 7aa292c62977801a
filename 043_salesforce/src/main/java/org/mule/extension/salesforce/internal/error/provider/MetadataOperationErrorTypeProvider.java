/*
 * Declares to the Mule SDK the seven error types the metadata operations may raise, matching the
 * apex set exactly with no LIMIT_EXCEEDED; each call builds a new set.
 */
package org.mule.extension.salesforce.internal.error.provider;

import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors that the metadata operations may throw.
 */
public class MetadataOperationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return new HashSet<>(Arrays.asList(CONNECTIVITY, RETRY_EXHAUSTED, UNKNOWN, INVALID_INPUT, INVALID_RESPONSE, NOT_FOUND, TIMEOUT));
  }
}
