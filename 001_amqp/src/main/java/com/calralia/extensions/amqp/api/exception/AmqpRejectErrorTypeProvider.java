/*
 * Tells the extension framework which error types a reject operation may raise: rejecting,
 * timeout, requeue and a missing delivery tag.
 */
package com.calralia.extensions.amqp.api.exception;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * {@link ErrorTypeProvider} implementation which expose the errors a reject
 * operation can have.
 */
public class AmqpRejectErrorTypeProvider implements ErrorTypeProvider {

	@Override
	public Set<ErrorTypeDefinition> getErrorTypes() {
		// A new unmodifiable set is built on each call, so callers cannot alter the declared
		// errors.
		return Collections.unmodifiableSet(new HashSet<>(
				Arrays.asList(AmqpError.REJECTING, AmqpError.TIMEOUT, AmqpError.REQUEUE, AmqpError.DELIVER_TAG_NOT_FOUND)));
	}
}
