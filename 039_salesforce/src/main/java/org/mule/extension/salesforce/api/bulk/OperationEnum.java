/*
 * Lists six operation kinds from insert to query; the constants are lower-case, so their name()
 * strings are lower-case too.
 */
package org.mule.extension.salesforce.api.bulk;

public enum OperationEnum {

  insert,
  upsert,
  update,
  delete,
  hardDelete,
  query;
}
