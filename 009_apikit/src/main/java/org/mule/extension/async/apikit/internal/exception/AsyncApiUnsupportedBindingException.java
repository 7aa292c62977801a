/*
 * Exception for a binding the module does not handle. Every constructor tags it
 * INTERNAL_SERVER_ERROR, the same type AsyncApiModuleException uses, so error handlers that match
 * by type cannot tell the two apart; only the Java class and the message differ. The format
 * constructors fill "{}" placeholders with the given strings.
 */
package org.mule.extension.async.apikit.internal.exception;

import org.mule.extension.async.apikit.internal.exception.error.AsyncApiError;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.helpers.MessageFormatter;

public class AsyncApiUnsupportedBindingException extends ModuleException {

    public AsyncApiUnsupportedBindingException(String messageFormat, Throwable e, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.INTERNAL_SERVER_ERROR, e);
    }

    public AsyncApiUnsupportedBindingException(String messageFormat, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.INTERNAL_SERVER_ERROR);
    }

    public AsyncApiUnsupportedBindingException(String message, Throwable cause) {
        super(message, AsyncApiError.INTERNAL_SERVER_ERROR, cause);
    }

    public AsyncApiUnsupportedBindingException(String message) {
        super(message, AsyncApiError.INTERNAL_SERVER_ERROR);
    }

    public AsyncApiUnsupportedBindingException(Throwable cause) {
        super(AsyncApiError.INTERNAL_SERVER_ERROR, cause);
    }

}
