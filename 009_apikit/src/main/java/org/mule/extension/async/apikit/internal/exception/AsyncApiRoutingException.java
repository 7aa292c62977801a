/*
 * Exception for routing failures, tagged ROUTING_ERROR by every constructor. The format
 * constructors replace "{}" markers with params in order, so "no flow for {}" with "orders" gives
 * "no flow for orders".
 */
package org.mule.extension.async.apikit.internal.exception;

import org.mule.extension.async.apikit.internal.exception.error.AsyncApiError;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.helpers.MessageFormatter;

public class AsyncApiRoutingException extends ModuleException {

    /**
     * Extra params are ignored, and with too few params the remaining "{}" markers stay in the
     * text.
     */
    public AsyncApiRoutingException(String messageFormat, Throwable e, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.ROUTING_ERROR, e);
    }

    public AsyncApiRoutingException(String messageFormat, String... params) {
        super(MessageFormatter.arrayFormat(messageFormat, params).getMessage(), AsyncApiError.ROUTING_ERROR);
    }

    public AsyncApiRoutingException(String message, Throwable cause) {
        super(message, AsyncApiError.ROUTING_ERROR, cause);
    }

    public AsyncApiRoutingException(String message) {
        super(message, AsyncApiError.ROUTING_ERROR);
    }

    public AsyncApiRoutingException(Throwable cause) {
        super(AsyncApiError.ROUTING_ERROR, cause);
    }

}
