/*
 * Error types for JWT creation and parsing. Nothing in the enum assigns parent, so getParent
 * returns an empty Optional for both constants.
 */
package org.mule.extension.jwt.acqua.internal.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Error types.
 */
public enum HierarchalErrorType implements ErrorTypeDefinition<HierarchalErrorType> {

    ERROR_JWT_CREATE,
    ERROR_JWT_PARSE;

    private ErrorTypeDefinition<? extends Enum<?>> parent;

    @Override
    public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
        return Optional.ofNullable(parent);
    }
}
