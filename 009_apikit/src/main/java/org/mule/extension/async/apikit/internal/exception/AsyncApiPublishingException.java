/*
 * Exception for failures while publishing a message, tagged PUBLISHING_ERROR by every constructor
 * so handlers can catch it by that error type. The format constructors build the message from
 * SLF4J "{}" placeholders.
 */
package org.mule.extension.async.apikit.internal.exception;

import org.mule.extension.async.apikit.internal.exception.error.AsyncApiError;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.helpers.MessageFormatter;

public class AsyncApiPublishingException extends ModuleException {

    public AsyncApiPublishingException(String messageFormat, Throwable e, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.PUBLISHING_ERROR, e);
    }

    public AsyncApiPublishingException(String messageFormat, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.PUBLISHING_ERROR);
    }

    public AsyncApiPublishingException(String message, Throwable cause) {
        super(message, AsyncApiError.PUBLISHING_ERROR, cause);
    }

    /**
     * A call with a single string binds here rather than to the varargs constructor, so any "{}"
     * in the text stays literal.
     */
    public AsyncApiPublishingException(String message) {
        super(message, AsyncApiError.PUBLISHING_ERROR);
    }

    public AsyncApiPublishingException(Throwable cause) {
        super(AsyncApiError.PUBLISHING_ERROR, cause);
    }

}
