/*
 * Static helpers that turn JNDI naming failures into the connector's LDAPException with a specific
 * error type. They can also wrap any exception as a runtime ConnectionException. The private
 * constructor keeps the class from being instantiated.
 */
package org.mule.extension.ldap.internal.error.exception.util;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SchemaViolationException;

import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.runtime.api.connection.ConnectionException;

public class ExceptionUtils {

    private ExceptionUtils() {}

    /**
     * Keeps the original exception as the cause and reuses its message as the connection error
     * text.
     */
    public static ConnectionException toConnectionException(final Exception ex) {
        return new ConnectionException(ex.getMessage(), ex);
    }

    /**
     * Tests the exception against the known JNDI subclasses in order, and the first match decides
     * the type. Authentication and communication failures both map to CONNECTIVITY, and any other
     * NamingException falls through to UNKNOWN. For example, a NameNotFoundException with message
     * "no such object" yields type NAME_NOT_FOUND and text "NAME_NOT_FOUND: no such object",
     * keeping the original as cause.
     */
    public static LDAPException buildLdapException(NamingException exception) {
        final LDAPException ldapException;
        if (exception instanceof AuthenticationException || exception instanceof CommunicationException) {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.CONNECTIVITY, exception);
        } else if (exception instanceof NameNotFoundException) {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.NAME_NOT_FOUND, exception);
        } else if (exception instanceof NoPermissionException) {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.PERMISSION, exception);
        } else if (exception instanceof InvalidAttributeValueException) {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.INVALID_ATTRIBUTE, exception);
        } else if (exception instanceof InvalidAttributesException || exception instanceof SchemaViolationException) {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.INVALID_ENTRY, exception);
        } else if (exception instanceof NameAlreadyBoundException) {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.NAME_ALREADY_BOUND, exception);
        } else if (exception instanceof ContextNotEmptyException) {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.CONTEXT_NOT_EMPTY, exception);
        } else if (exception instanceof OperationNotSupportedException) {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.OPERATION_NOT_SUPPORTED, exception);
        } else if (exception instanceof PartialResultException) {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.OPERATION_NOT_COMPLETED, exception);
        } else {
            ldapException = new LDAPException(exception.getMessage(), LDAPErrorType.UNKNOWN, exception);
        }
        return ldapException;
    }
}
