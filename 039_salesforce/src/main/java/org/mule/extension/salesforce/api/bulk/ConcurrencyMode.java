/*
 * Gives two concurrency modes, Parallel or Serial, used by CreateJobRequest.
 */
package org.mule.extension.salesforce.api.bulk;

public enum ConcurrencyMode
{
  Parallel,
  Serial
}
