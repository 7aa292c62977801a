/*
 * Lists the five states a batch can report, from Queued to NotProcessed.
 */
package org.mule.extension.salesforce.api.bulk;

public enum BatchStateEnum {
  Queued,
  InProgress,
  Completed,
  Failed,
  NotProcessed;
 
}
