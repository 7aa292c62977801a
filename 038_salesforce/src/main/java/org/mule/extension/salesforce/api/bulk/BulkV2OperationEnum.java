/*
 * Four record operations, named in lowercase so that name() returns lowercase text.
 */
package org.mule.extension.salesforce.api.bulk;

public enum BulkV2OperationEnum {
  insert,
  update,
  delete,
  upsert;
}
