/*
 * Declares the error types a component using this provider may raise: internal, routing and
 * validation errors. PUBLISHING_ERROR is left out. Each call builds a new mutable set.
 */
package org.mule.extension.async.apikit.internal.exception.error;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class AsyncApiErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        HashSet<ErrorTypeDefinition> errors = new HashSet<>();

        errors.add(AsyncApiError.INTERNAL_SERVER_ERROR);
        errors.add(AsyncApiError.ROUTING_ERROR);
        errors.add(AsyncApiError.VALIDATION_ERROR);

        return errors;
    }

}
