/*
 * Contract the extension works through: the session id, the four service entry points, and
 * factories for streaming resources. The shown ForceWSCConnection builds the streaming client from
 * its base URL, API version and user name, and builds the object store with a lock named after the
 * user name.
 */
package org.mule.extension.salesforce.internal.connection;

import com.garletia.connectors.commons.template.connection.ConnectorConnection;

import org.mule.extension.salesforce.internal.service.ApexService;
import org.mule.extension.salesforce.internal.service.BulkService;
import org.mule.extension.salesforce.internal.service.CoreService;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.streaming.SessionControl;
import org.mule.extension.salesforce.internal.service.streaming.StreamingClient;
import org.mule.extension.salesforce.internal.service.streaming.persistence.StreamingObjectStore;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreManager;

public interface SalesforceConnection extends ConnectorConnection {

  String getSessionId();

  ApexService getApexService();

  BulkService getBulkService();

  CoreService getCoreService();

  MetadataService getMetadataService();

  /**
   * The buffer size is passed into the Bayeux parameters by the shown implementation.
   */
  StreamingClient createStreamingClient(Long bufferSize, SessionControl sessionControl,
                                        SchedulerService schedulerService);

  /**
   * The lock factory supplies the lock that guards the store's shared state.
   */
  StreamingObjectStore createStreamingObjectStore(ObjectStoreManager objectStoreManager, LockFactory lockFactory);
}
