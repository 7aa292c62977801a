/*
 * Lists the nine error types that the extension's exceptions and handlers attach to the failures
 * they raise.
 */
package org.mule.extension.internal.exception.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum ODataError implements ErrorTypeDefinition<ODataError> {
  NOT_IMPLEMENTED, MALFORMED_URI, MALFORMED_SEARCH, SERIALIZATION, DESERIALIZATION, TRANSFORMATION, INTERNAL_SERVER_ERROR, NOT_FOUND, EXPANSION
}
