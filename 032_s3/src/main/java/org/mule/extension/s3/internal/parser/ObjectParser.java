package org.mule.extension.s3.internal.parser;

/**
 * Parses AWS SDK objects from/to connector-specific parameter groups
 */
public interface ObjectParser<CONNECTOR_OBJECT, AMAZON_OBJECT> {

  /**
   * Builds the SDK object from the connector object; from goes the other way.
   */
  AMAZON_OBJECT to(CONNECTOR_OBJECT input);

  CONNECTOR_OBJECT from(AMAZON_OBJECT input);

}
