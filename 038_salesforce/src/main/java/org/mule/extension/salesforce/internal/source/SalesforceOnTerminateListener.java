/*
 * Declares a single no-argument onTerminate callback for implementers to react to termination.
 */
package org.mule.extension.salesforce.internal.source;

public interface SalesforceOnTerminateListener {

  void onTerminate();
}
