package org.mule.extension.salesforce.internal.service.connection.bayeux;

/**
 * Streaming Event can have two status. PROCESSED and UNPROCESSED.
 */
public enum StreamingEventStatus {
  /**
   * UNPROCESSED is stored before the flow runs, and PROCESSED after it returns.
   */
  PROCESSED, UNPROCESSED
}
