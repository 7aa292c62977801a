package org.mule.extension.salesforce.internal.connection.pooling;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;

import org.mule.extension.salesforce.internal.connection.provider.ConnectorConfigBuilder;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Object pool related to {@link PartnerConnection} instances that aids in the retrieval, creation and configuration of these
 * elements.
 */
public class PartnerConnectionPool extends ConnectionPool<PartnerConnection> {

  /**
   * Creates the instance of the {@link PartnerConnectionPool} with all of its dependencies which are using for creating and
   * configuring the objects contained in it.
   *
   * @param configBuilder        {@link ConnectorConfigBuilder}
   * @param expirationTime       Time to live of the objects contained in the pool
   * @param maxSize              Maximum amount of requested elements allowed by the pool
   * @param apiVersion           Version of the used api
   * @param objectPoolScheduler  Scheduler that takes care of the pool behaviour
   */
  public PartnerConnectionPool(ConnectorConfigBuilder configBuilder, long expirationTime, int maxSize, Double apiVersion, Scheduler objectPoolScheduler) {
    super(configBuilder, expirationTime, maxSize, apiVersion, objectPoolScheduler);
  }

  /**
   * Creates new {@link PartnerConnection} objects configured as with all the authentication parameters of the login result and based
   * on the configured {@link ConnectorConfigBuilder}.
   *
   * @return {@link PartnerConnection} object configured to perform requests on Salesforce API
   */
  @Override
  public PartnerConnection create() {
    try {
      // The shared base-class setup means the returned connection also carries the /services/async
      // REST endpoint and any mutual TLS rewrite.
      return createPartnerConnection();
    } catch (ApiFault e) {
      // Only INVALID_LOGIN becomes INVALID_INPUT, with the fault kept as cause. All other API
      // faults are wrapped as connectivity errors.
      if (ExceptionCode.INVALID_LOGIN.equals(e.getExceptionCode())) {
        throw new ModuleException(e.getExceptionMessage(), SalesforceErrorType.INVALID_INPUT, e);
      } else {
        throw new ModuleException(SalesforceErrorType.CONNECTIVITY, new ConnectionException(e.getExceptionMessage(), e));
      }
    } catch (com.sforce.ws.ConnectionException e) {
      // This handler must stay after the ApiFault one, which catches a subtype of this WSC
      // exception. The Mule ConnectionException used here is a different, imported class.
      throw new ModuleException(SalesforceErrorType.CONNECTIVITY, new ConnectionException(e));
    }
  }

}
