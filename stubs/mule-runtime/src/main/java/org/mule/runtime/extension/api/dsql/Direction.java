package org.mule.runtime.extension.api.dsql;

/** Stand-in: the order of a DataSense query's ORDER BY. */
public enum Direction {
  ASC, DESC
}
