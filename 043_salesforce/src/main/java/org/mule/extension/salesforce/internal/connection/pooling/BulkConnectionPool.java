package org.mule.extension.salesforce.internal.connection.pooling;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;

import org.mule.extension.salesforce.internal.connection.provider.ConnectorConfigBuilder;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Object pool related to {@link BulkConnection} instances that aids in the retrieval, creation and configuration of these
 * elements.
 */
public class BulkConnectionPool extends ConnectionPool<BulkConnection> {

  /**
   * Creates the instance of the {@link BulkConnectionPool} with all of its dependencies which are using for creating and
   * configuring the objects contained in it.
   *
   * @param configBuilder        {@link ConnectorConfigBuilder}
   * @param ttl                  Time to live of the objects contained in the pool
   * @param maxSize              Maximum amount of requested elements allowed by the pool
   * @param apiVersion           Version of the used api
   * @param objectPoolScheduler  Scheduler that takes care of the pool behaviour
   */
  public BulkConnectionPool(ConnectorConfigBuilder configBuilder, long ttl, int maxSize, Double apiVersion, Scheduler objectPoolScheduler) {
    super(configBuilder, ttl, maxSize, apiVersion, objectPoolScheduler);
  }

  /**
   * Creates new {@link BulkConnection} objects configured as with all the authentication parameters of the login result and based
   * on the configured {@link ConnectorConfigBuilder}.
   *
   * @return {@link BulkConnection} object configured to perform requests on Salesforce API
   */
  @Override
  public BulkConnection create() {
    try {
      // The Bulk connection is built from the partner login's config, so it inherits that session
      // and the /services/async REST endpoint set in createPartnerConnection.
      return new BulkConnection(createPartnerConnection().getConfig());
    } catch (ApiFault e) {
      // Rejected credentials map to INVALID_INPUT; every other API fault is reported as a
      // connectivity error.
      if (ExceptionCode.INVALID_LOGIN.equals(e.getExceptionCode())) {
        throw new ModuleException(e.getExceptionMessage(), SalesforceErrorType.INVALID_INPUT, e);
      } else {
        throw new ModuleException(SalesforceErrorType.CONNECTIVITY, new ConnectionException(e.getExceptionMessage(), e));
      }
    } catch (com.sforce.ws.ConnectionException e) {
      // ApiFault is itself a WSC ConnectionException, so its handler must stay above this one.
      throw new ModuleException(SalesforceErrorType.CONNECTIVITY, new ConnectionException(e));
    } catch (AsyncApiException e) {
      // Here AsyncApiException can only come from the BulkConnection constructor.
      throw new ModuleException(SalesforceErrorType.CONNECTIVITY, new ConnectionException(String.format("Unable to configure connection with %s.", "Bulk Api"), e));
    }
  }

}
