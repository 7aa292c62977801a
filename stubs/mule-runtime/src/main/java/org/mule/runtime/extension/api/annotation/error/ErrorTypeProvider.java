package org.mule.runtime.extension.api.annotation.error;

import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/** Stand-in: lists the error types an operation may throw. */
public interface ErrorTypeProvider {

  Set<ErrorTypeDefinition> getErrorTypes();
}
