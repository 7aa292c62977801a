/*
 * Names the two JWT failure kinds, create and parse, as error types.
 */
package org.mule.extension.jwt.acqua.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum JWTErrorType implements ErrorTypeDefinition<JWTErrorType> {
	ERROR_JWT_CREATE, ERROR_JWT_PARSE;
}
