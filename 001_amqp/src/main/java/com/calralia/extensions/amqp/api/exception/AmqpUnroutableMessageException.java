/*
 * Raised with an exchange name and the UNROUTABLE_MESSAGE error type through the parent
 * constructor.
 */
package com.calralia.extensions.amqp.api.exception;

public class AmqpUnroutableMessageException extends AmqpExtensionException {
    public AmqpUnroutableMessageException(String exchangeName) {
        super(exchangeName, AmqpError.UNROUTABLE_MESSAGE);
    }
}
