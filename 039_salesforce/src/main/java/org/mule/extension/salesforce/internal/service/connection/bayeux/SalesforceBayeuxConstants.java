/*
 * Two-value connection state: connected, or a reconnect is needed.
 */
package org.mule.extension.salesforce.internal.service.connection.bayeux;

public enum SalesforceBayeuxConstants {
  CONNECTED, NEED_TO_RECONNECT
}
