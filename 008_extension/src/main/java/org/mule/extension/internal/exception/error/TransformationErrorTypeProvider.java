/*
 * Declares the base error types plus transformation, malformed URI and malformed search errors;
 * the parent set is extended in place because each call builds a new HashSet.
 */
package org.mule.extension.internal.exception.error;

import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class TransformationErrorTypeProvider extends BaseErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errors = super.getErrorTypes();
    errors.add(ODataError.TRANSFORMATION);
    errors.add(ODataError.MALFORMED_URI);
    errors.add(ODataError.MALFORMED_SEARCH);
    return errors;
  }
}
