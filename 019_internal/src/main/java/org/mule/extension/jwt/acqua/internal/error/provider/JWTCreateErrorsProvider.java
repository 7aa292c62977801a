/*
 * Reports exactly one error type, HierarchalErrorType.ERROR_JWT_CREATE, to whichever operation
 * references this provider. Each call builds a fresh set, so no state is shared between calls.
 */
package org.mule.extension.jwt.acqua.internal.error.provider;

import java.util.HashSet;
import java.util.Set;

import org.mule.extension.jwt.acqua.internal.error.HierarchalErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class JWTCreateErrorsProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        Set<ErrorTypeDefinition> errors = new HashSet<>();
        errors.add(HierarchalErrorType.ERROR_JWT_CREATE);
        return errors;
    }

}
