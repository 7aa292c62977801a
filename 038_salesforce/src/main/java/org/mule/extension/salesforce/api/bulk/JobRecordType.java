/*
 * Three record categories whose lowercase constant names are what name() returns.
 */
package org.mule.extension.salesforce.api.bulk;

public enum JobRecordType {
  success,
  fail,
  unprocessed;
}
