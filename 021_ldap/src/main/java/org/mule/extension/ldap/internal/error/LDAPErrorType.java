package org.mule.extension.ldap.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Set of possible {@link ErrorTypeDefinition ErrorTypeDefinitions} to be thrown by this connector's {@link ConnectionProvider connectionProviders}
 * and {@link LDAPOperations operations}.
 *
 * Being an enumeration, it is usually easy and useful as the unique source of possible errors for the connector.
 *
 */
public enum LDAPErrorType implements ErrorTypeDefinition<LDAPErrorType> {

    /**
     * Each constant name is the error identifier flows see and map on, so renaming one changes
     * that error type.
     */
    CONNECTIVITY,
    NAME_NOT_FOUND,
    PERMISSION,
    INVALID_ATTRIBUTE,
    INVALID_ENTRY,
    NAME_ALREADY_BOUND,
    CONTEXT_NOT_EMPTY,
    COMMUNICATION,
    OPERATION_NOT_SUPPORTED,
    OPERATION_NOT_COMPLETED,
    /**
     * Fallback for any NamingException that ExceptionUtils cannot match to a more specific type.
     */
    UNKNOWN

}
