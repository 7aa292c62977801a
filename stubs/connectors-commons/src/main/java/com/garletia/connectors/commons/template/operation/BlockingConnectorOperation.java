package com.garletia.connectors.commons.template.operation;

import com.garletia.connectors.commons.template.service.ConnectorService;

import java.util.function.Function;

import org.mule.commons.atlantic.execution.builder.factory.InstanceExecutionBuilderFactory;
import org.mule.commons.atlantic.lambda.function.BiFunction;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Stand-in for the maker's blocking operations base: runs each call on a service built from the call's config and
 * connection; what no more specific handler maps becomes a ModuleException of the default error type.
 */
public class BlockingConnectorOperation<CONFIG, CONNECTION, SERVICE extends ConnectorService> {

  private final BiFunction<CONFIG, CONNECTION, SERVICE> serviceConstructor;
  private final Function<Throwable, ModuleException> defaultError;

  protected <T extends Enum<T>> BlockingConnectorOperation(BiFunction<CONFIG, CONNECTION, SERVICE> serviceConstructor,
                                                           ErrorTypeDefinition<T> defaultErrorType) {
    this.serviceConstructor = serviceConstructor;
    this.defaultError = cause -> new ModuleException(defaultErrorType, cause);
  }

  protected InstanceExecutionBuilderFactory<SERVICE, Object> newExecutionBuilder(CONFIG config, CONNECTION connection) {
    return new InstanceExecutionBuilderFactory<SERVICE, Object>(() -> serviceConstructor.apply(config, connection))
        .withExceptionHandler(Throwable.class, exception -> {
          throw exception instanceof ModuleException ? exception : defaultError.apply(exception);
        });
  }
}
