/*
 * Declares the error types for publishing: internal, publishing and validation errors, with
 * ROUTING_ERROR left out. Each call returns a new HashSet, so a caller that changes it affects no
 * shared state.
 */
package org.mule.extension.async.apikit.internal.exception.error;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class PublishErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        HashSet<ErrorTypeDefinition> errors = new HashSet<>();

        errors.add(AsyncApiError.INTERNAL_SERVER_ERROR);
        errors.add(AsyncApiError.PUBLISHING_ERROR);
        errors.add(AsyncApiError.VALIDATION_ERROR);

        return errors;
    }

}
