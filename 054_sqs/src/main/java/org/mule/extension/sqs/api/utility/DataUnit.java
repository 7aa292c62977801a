package org.mule.extension.sqs.api.utility;

/**
 * Units in which the large-payload message size threshold is given.
 */
public enum DataUnit {
  BYTE, KB
}
