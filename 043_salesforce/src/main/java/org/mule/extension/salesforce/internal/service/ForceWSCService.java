/*
 * Base class for services that run their work over one connection. Each protected helper hands an
 * executable to the matching client of that connection and returns that client's result unchanged.
 * The partner, bulk and metadata helpers also pass per-call headers and a read timeout, while the
 * Apex REST and Apex SOAP helpers take only the executable. The connection given at construction
 * is the only state kept, so subclasses work over whatever that connection holds.
 */
package org.mule.extension.salesforce.internal.service;

import java.util.Map;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.connection.executable.SalesforceApexRestExecutable;
import org.mule.extension.salesforce.internal.connection.executable.SalesforceApexSoapExecutable;
import org.mule.extension.salesforce.internal.connection.executable.SalesforceBulkExecutable;
import org.mule.extension.salesforce.internal.connection.executable.SalesforceMetadataExecutable;
import org.mule.extension.salesforce.internal.connection.executable.SalesforcePartnerExecutable;

/**
 * Base of the services: runs their calls over the clients of one {@link ForceWSCConnection}.
 */
public abstract class ForceWSCService {

  /**
   * Fixed for the service's lifetime; subclasses reach it through getConnection or the helpers.
   */
  private final ForceWSCConnection connection;

  protected ForceWSCService(ForceWSCConnection connection) {
    this.connection = connection;
  }

  public ForceWSCConnection getConnection() {
    return connection;
  }

  /**
   * The generic T lets each executable choose its own result type, and the result is passed back
   * without conversion.
   */
  protected <T> T executeOverPartnerClient(SalesforcePartnerExecutable<T> executable, Map<String, Object> headers,
                                           ReadTimeoutParams readTimeout) {
    return connection.executeOverPartnerClient(executable, headers, readTimeout);
  }

  protected <T> T executeOverBulkClient(SalesforceBulkExecutable<T> executable, Map<String, Object> headers,
                                        ReadTimeoutParams readTimeout) {
    return connection.executeOverBulkClient(executable, headers, readTimeout);
  }

  protected <T> T executeOverMetadataClient(SalesforceMetadataExecutable<T> executable, Map<String, Object> headers,
                                            ReadTimeoutParams readTimeout) {
    return connection.executeOverMetadataClient(executable, headers, readTimeout);
  }

  protected <T> T executeOverApexRestClient(SalesforceApexRestExecutable<T> executable) {
    return connection.executeOverApexRestClient(executable);
  }

  protected <T> T executeOverApexSoapClient(SalesforceApexSoapExecutable<T> executable) {
    return connection.executeOverApexSoapClient(executable);
  }
}
