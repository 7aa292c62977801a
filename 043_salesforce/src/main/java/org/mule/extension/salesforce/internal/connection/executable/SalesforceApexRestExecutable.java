package org.mule.extension.salesforce.internal.connection.executable;

import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;

/**
 * Input interface of a method that will consume an {@link ApexClient} and execute
 * a series of actions that can be executed with only one client object;
 *
 * @param <T> output type of the method
 */
public interface SalesforceApexRestExecutable<T> {

  /**
   * All steps share this one client; since no checked exception is declared, failures can only
   * leave as unchecked exceptions.
   */
  T execute(ApexClient apexClient);

}
