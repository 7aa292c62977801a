/*
 * Names the two per-topic entries kept in the streaming object store.
 */
package org.mule.extension.salesforce.internal.service.streaming.persistence;

public enum ObjectStoreKey {
    LOWEST_FAILED_EVENT_ID,
    PROCESSED_EVENT_IDS
}
