package com.calralia.extensions.amqp.api.exception;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.ShutdownSignalException;

import java.net.ConnectException;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

/**
 * Turns the client's signs of a lost or refused connection into a {@link ConnectionException} of type CONNECTIVITY, so the host
 * can reconnect; other exceptions pass unchanged.
 */
public class AmqpExceptionHandler extends ExceptionHandler {

  @Override
  public Exception enrichException(Exception e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof AlreadyClosedException || t instanceof ConnectException
          || (t instanceof ShutdownSignalException && ((ShutdownSignalException) t).isHardError())) {
        return new ConnectionException(e.getMessage(), e, AmqpError.CONNECTIVITY);
      }
    }
    return e;
  }
}
