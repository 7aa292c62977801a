/*
 * Exception for general module failures; every constructor tags it with INTERNAL_SERVER_ERROR. The
 * format-taking constructors use SLF4J's MessageFormatter to fill each "{}" placeholder in turn
 * with the given strings before passing the text to ModuleException.
 */
package org.mule.extension.async.apikit.internal.exception;

import org.mule.extension.async.apikit.internal.exception.error.AsyncApiError;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.helpers.MessageFormatter;

public class AsyncApiModuleException extends ModuleException {

    /**
     * A call with only a message and a cause binds to the fixed-arity constructor below, so this
     * one is used only when at least one param follows the cause.
     */
    public AsyncApiModuleException(String messageFormat, Throwable e, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.INTERNAL_SERVER_ERROR, e);
    }

    public AsyncApiModuleException(String messageFormat, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.INTERNAL_SERVER_ERROR);
    }

    public AsyncApiModuleException(String message, Throwable cause) {
        super(message, AsyncApiError.INTERNAL_SERVER_ERROR, cause);
    }

    public AsyncApiModuleException(String message) {
        super(message, AsyncApiError.INTERNAL_SERVER_ERROR);
    }

    public AsyncApiModuleException(Throwable cause) {
        super(AsyncApiError.INTERNAL_SERVER_ERROR, cause);
    }

}
