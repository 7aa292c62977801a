package org.mule.extension.salesforce.internal.connection.executable;

import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime.SoapCallException;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;

/**
 * Input interface of a method that will consume an {@link ApexClient} and execute
 * a series of actions that can be executed with only one client object;
 *
 * @param <T> output type of the method
 */
public interface SalesforceApexSoapExecutable<T> {

  /**
   * All steps share this one client; SOAP call failures reach the caller as SoapCallException.
   */
  T execute(ApexClient apexClient) throws SoapCallException;

}
