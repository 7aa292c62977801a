package org.mule.extension.salesforce.internal.operation;

import com.garletia.connectors.commons.template.operation.BlockingConnectorOperation;
import com.garletia.connectors.commons.template.service.ConnectorService;

import org.mule.commons.atlantic.lambda.function.BiFunction;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;

/**
 * Base operation to delegate the execution of operations following the chain of responsibility pattern
 *
 * @param <SERVICE> the generic service type in charge of implementing the operation logic
 */
public class SalesforceOperations<SERVICE extends ConnectorService>
    extends BlockingConnectorOperation<SalesforceConfiguration, SOAPConnection, SERVICE> {

  /**
   * Subclasses supply how to build their service from the configuration and connection of each
   * call.
   */
  protected SalesforceOperations(BiFunction<SalesforceConfiguration, SOAPConnection, SERVICE> serviceConstructor) {
    // UNKNOWN is the error type the base operation falls back on when no more specific mapping
    // applies.
    super(serviceConstructor, SalesforceErrorType.UNKNOWN);
  }
}
