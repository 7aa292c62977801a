/*
 * Declares error types by adding seven ODataError values to the set returned by the base provider;
 * NOT_IMPLEMENTED and INTERNAL_SERVER_ERROR are not added here.
 */
package org.mule.extension.internal.exception.error;

import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class RouterErrorTypeProvider extends BaseErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errors = super.getErrorTypes();
    errors.add(ODataError.MALFORMED_URI);
    errors.add(ODataError.MALFORMED_SEARCH);
    errors.add(ODataError.SERIALIZATION);
    errors.add(ODataError.DESERIALIZATION);
    errors.add(ODataError.TRANSFORMATION);
    errors.add(ODataError.NOT_FOUND);
    errors.add(ODataError.EXPANSION);
    return errors;
  }
}
