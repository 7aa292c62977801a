package org.mule.extension.salesforce.internal.connection.executable;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BulkConnection;

/**
 * Input interface of a method that will consume a {@link com.sforce.async.BulkConnection} from the pool and execute
 * a series of actions that can be executed with only one connection object;
 *
 * @param <T> output type of the method
 */
public interface SalesforceBulkExecutable<T> {

  /**
   * All steps share this one connection; Bulk API failures propagate as AsyncApiException.
   */
  T execute(BulkConnection connection) throws AsyncApiException;

}
