package org.mule.extension.salesforce.api.bulk;

/**
 * The kinds of Bulk API jobs that the list of jobs can be filtered by.
 */
public enum JobTypeEnum {
  BigObjectIngest, Classic, V2Ingest
}
