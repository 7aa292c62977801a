/*
 * Lists the error types shared by every provider below; subclasses call super and add their own
 * types to the returned set.
 */
package org.mule.extension.internal.exception.error;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public abstract class BaseErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // A new mutable set is built on each call, so subclass additions never leak between calls.
    Set<ErrorTypeDefinition> errors = new HashSet<ErrorTypeDefinition>();
    errors.add(ODataError.INTERNAL_SERVER_ERROR);
    errors.add(ODataError.NOT_IMPLEMENTED);
    return errors;
  }
}
