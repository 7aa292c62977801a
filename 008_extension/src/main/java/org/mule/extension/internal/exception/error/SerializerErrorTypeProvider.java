/*
 * Declares the errors an operation using this provider may raise: the base internal-server and
 * not-implemented types plus serialization and deserialization.
 */
package org.mule.extension.internal.exception.error;

import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class SerializerErrorTypeProvider extends BaseErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errors = super.getErrorTypes();
    errors.add(ODataError.SERIALIZATION);
    errors.add(ODataError.DESERIALIZATION);
    return errors;
  }
}
