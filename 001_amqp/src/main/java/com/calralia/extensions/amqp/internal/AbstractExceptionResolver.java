package com.calralia.extensions.amqp.internal;

import com.calralia.extensions.amqp.api.exception.AmqpError;
import com.calralia.extensions.amqp.api.exception.AmqpExtensionException;
import com.calralia.extensions.amqp.internal.exception.resolver.ExceptionResolver;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.extension.api.error.MuleErrors;

/**
 * Abstract AMQP resolver that receives a general error type to return in all the exceptions that are not resolved through a specific
 * resolver
 *
 */
public abstract class AbstractExceptionResolver implements ExceptionResolver {

  private AmqpError generalErrorType;
  private Map<String, ExceptionResolver> resolvers = new HashMap<>();


  /**
   * registerResolvers runs inside this constructor, before any subclass field initializers have
   * run, so implementations must not depend on subclass instance fields.
   */
  public AbstractExceptionResolver(AmqpError generalErrorType) {
    this.generalErrorType = generalErrorType;
    this.registerResolvers();
  }

  public abstract void registerResolvers();

  @Override
  public AmqpExtensionException resolveException(Throwable throwable) {
    // Resolvers are matched by exact canonical class name, so a subclass of a registered exception
    // is not matched. Classes without a canonical name yield null, and null only matches if
    // registered under a null key.
    String type = throwable.getClass().getCanonicalName();
    if (resolvers.containsKey(type)) {
      return resolvers.get(type).resolveException(throwable);
    }
    // Extension exceptions with a specific type pass through unchanged. Everything else, including
    // ANY-typed extension exceptions, is wrapped with the general error type.
    if (mustReturnSameException(throwable)) {
      return (AmqpExtensionException) throwable;
    }
    return new AmqpExtensionException(throwable.getMessage(), generalErrorType);
  }

  /**
   * Checks whether the throwable is an Amqp Extension exception whose type is not ANY, in which case it can be returned as it is.
   * Otherwise it is transformed to the base exception with the general error type.
   */
  private boolean mustReturnSameException(Throwable throwable) {
    return (throwable instanceof AmqpExtensionException)
        && !((AmqpExtensionException) throwable).getType().equals(MuleErrors.ANY);
  }

  /**
   * Registering the same canonical name again replaces the earlier resolver.
   */
  protected void registerResolver(String canonicalName, ExceptionResolver exceptionResolver) {
    this.resolvers.put(canonicalName, exceptionResolver);
  }

}
