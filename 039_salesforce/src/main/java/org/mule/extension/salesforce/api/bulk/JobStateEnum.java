/*
 * Lists the four states a job can be in: Open, Closed, Aborted or Failed.
 */
package org.mule.extension.salesforce.api.bulk;

public enum JobStateEnum {
  Open,
  Closed,

  Aborted,

  Failed;

}
