package org.mule.extension.salesforce.internal.connection.executable;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;

/**
 * Input interface of a method that will consume a {@link com.sforce.soap.partner.PartnerConnection} from the pool and execute
 * a series of actions that can be executed with only one connection object;
 *
 * @param <T> output type of the method
 */
public interface SalesforcePartnerExecutable<T> {

  /**
   * All steps share this one connection; failures propagate as the Salesforce WSC
   * ConnectionException, not the Mule one.
   */
  T execute(PartnerConnection partnerConnection) throws ConnectionException;

}
