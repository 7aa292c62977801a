/*
 * The module's error types, which Mule uses to match errors by type in its error handling.
 */
package org.mule.extension.async.apikit.internal.exception.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum AsyncApiError implements ErrorTypeDefinition<AsyncApiError> {
    INTERNAL_SERVER_ERROR,
    VALIDATION_ERROR,
    PUBLISHING_ERROR,
    ROUTING_ERROR,
}
