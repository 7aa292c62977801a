/*
 * Unchecked Mule runtime exception carrying no SQSErrorType; each constructor wraps its text with
 * createStaticMessage, and the cause-only form substitutes a fixed generic SQS communication
 * message while keeping the cause.
 */
package org.mule.extension.sqs.internal.error.exception;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import org.mule.runtime.api.exception.MuleRuntimeException;

public class SQSRuntimeException extends MuleRuntimeException {

    public SQSRuntimeException(String message) {
        super(createStaticMessage(message));
    }

    public SQSRuntimeException(Throwable cause) {
        super(createStaticMessage("Unexpected error occurred while communicating with Amazon SQS service"), cause);
    }

    public SQSRuntimeException(String message, Throwable cause) {
        super(createStaticMessage(message), cause);
    }
}
