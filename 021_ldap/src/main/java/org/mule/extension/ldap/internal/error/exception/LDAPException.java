/*
 * Connector exception that carries an error type for runtime error mapping, plus a Message whose
 * payload is an ErrorContent built from that type and a text. Each constructor builds the message
 * right away, so getErrorMessage only returns the stored value.
 */
package org.mule.extension.ldap.internal.error.exception;

import java.util.Optional;

import org.mule.extension.ldap.internal.error.ErrorContent;
import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * May be thrown by a connection provider.
 *
 * It allows to simulate Error mapping behaviour
 *
 */
public class LDAPException extends ModuleException implements ErrorMessageAwareException {

    private final Message message;
    private static final long serialVersionUID = 1220777755286608188L;

    /**
     * The payload text here comes from the cause's message, while the exception's own text is left
     * to the superclass.
     */
    public LDAPException(final ErrorTypeDefinition code, final Throwable cause) {
        super(code, cause);
        this.message = buildErrorMessage(cause.getMessage(), code);
    }

    /**
     * The exception text is prefixed with the error type. For example, code NAME_NOT_FOUND with
     * message "no entry" gives "NAME_NOT_FOUND: no entry", while the payload keeps only "no
     * entry".
     */
    public LDAPException(String message, final ErrorTypeDefinition code) {
        super(String.format("%s: %s", code, message), code);
        this.message = buildErrorMessage(message, code);
    }

    public LDAPException(String message, final ErrorTypeDefinition code, final Throwable cause) {
        super(String.format("%s: %s", code, message), code, cause);
        this.message = buildErrorMessage(message, code);
    }

    @Override
    public Message getErrorMessage() {
        return Optional.ofNullable(this.message).orElse(null);
    }

    private Message buildErrorMessage(String message, final ErrorTypeDefinition<LDAPErrorType> code) {
        return Message.builder()
                .payload(new TypedValue<>(new ErrorContent(code.getType(), message), DataType.OBJECT))
                .build();
    }
}
