package org.mule.connectors.commons.template.operation;

import org.mule.connectors.atlantic.commons.builder.execution.ExecutionBuilder;
import org.mule.connectors.atlantic.commons.builder.lambda.function.BiFunction;
import org.mule.connectors.commons.template.service.ConnectorService;

/** Stand-in for the maker's operations base: runs each call on a service built from the call's config and connection. */
public class ConnectorOperations<CONFIG, CONNECTION, SERVICE extends ConnectorService> {

  private final BiFunction<CONFIG, CONNECTION, SERVICE> serviceConstructor;

  public ConnectorOperations(BiFunction<CONFIG, CONNECTION, SERVICE> serviceConstructor) {
    this.serviceConstructor = serviceConstructor;
  }

  protected ExecutionBuilder<SERVICE> newExecutionBuilder(CONFIG config, CONNECTION connection) {
    return new ExecutionBuilder<>(() -> serviceConstructor.apply(config, connection));
  }
}
