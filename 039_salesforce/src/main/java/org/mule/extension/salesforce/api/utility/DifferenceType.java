/*
 * Fixed set of four comparison labels, with no behavior attached.
 */
package org.mule.extension.salesforce.api.utility;

public enum DifferenceType {
  DIFFERENT,
  NULL,
  SAME,
  SIMILAR;
}
