/*
 * Reports a missing queue: its name goes to the parent with QUEUE_NOT_FOUND.
 */
package com.calralia.extensions.amqp.api.exception;

public class AmqpQueueNotFoundException extends AmqpExtensionException {
    public AmqpQueueNotFoundException(String queueName) {
        super(queueName, AmqpError.QUEUE_NOT_FOUND);
    }
}
